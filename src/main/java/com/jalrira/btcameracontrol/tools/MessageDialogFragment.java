package com.jalrira.btcameracontrol.tools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * OK / Cancel dialog. Shown through a fragment's child fragment manager, it finds that fragment as
 * its listener again after being re-created.
 */
public class MessageDialogFragment extends DialogFragment {

	public interface OnDialogButtonClickListener {
		void onPositiveClick();
		void onNegativeClick();
	}

	private OnDialogButtonClickListener mListener;

	public static MessageDialogFragment newInstance(int titleId, int messageId, OnDialogButtonClickListener listener) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", titleId);
		args.putInt("message", messageId);
		fragment.setArguments(args);
		fragment.mListener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if(mListener == null) {
			mListener = (OnDialogButtonClickListener) getParentFragment();
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt("title"))
				.setMessage(getArguments().getInt("message"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onPositiveClick();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onNegativeClick();
					}
				})
				.create();
	}
}
