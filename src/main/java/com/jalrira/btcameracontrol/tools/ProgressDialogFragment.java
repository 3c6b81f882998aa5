/*
 * Provides a horizontal progress dialog whose Cancel button reports RESULT_CANCELED to the target
 * fragment. updateProgress turns a byte count and a total into a percentage. It does nothing until
 * the fragment is added and its dialog exists.
 */
package com.jalrira.btcameracontrol.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalrira.btcameracontrol.R;

public class ProgressDialogFragment extends DialogFragment{

    public void updateProgress(int current, int max){
        // A total of zero is ignored, which avoids dividing by zero below.
        if(max == 0)return;
        ProgressDialog dlg = null;
        int percent;
        // Calls that arrive before the fragment is attached, or before its dialog is built, are
        // dropped.
        if(!isAdded())return;
        dlg = (ProgressDialog)getDialog();
        if(dlg == null) return;
        // Widening to long before multiplying by 100 keeps large byte counts from overflowing. For
        // example, 3,000,000 of 6,000,000 gives 50.
        percent = (int)(((long)current*100) / max);
        dlg.setProgress(percent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        // プログレスダイアログの設定
        // キャンセルボタン
        progressDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            // cancel ボタンに表示する文字列
            getActivity().getString(android.R.string.cancel),
            // ボタンが押された時のイベントを受けるリスナー
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which) {
                    final Intent intent = new Intent();
                    // The target fragment receives RESULT_CANCELED with the target request code, so
                    // this dialog must be shown in the target's fragment manager.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent );
                }
            }
        );
        progressDialog.setTitle(R.string.flash_air_wait_for_a_sec);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

}
