/*
 * Shows NumberPicker2 and NumberPicker in a bare activity and clicks their increment and decrement
 * buttons by id. The tests check wrap-around, listener calls, the shown text and how a range
 * change moves the current value.
 */
package com.jalrira.uitools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.jalrira.btcameracontrol.R;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

	// shown in an activity, so its buttons can be clicked
	private static <T extends View> T show(T picker) {
		// Robolectric's checkedPerformClick throws for a view that is not shown or not enabled, so
		// the picker needs an activity window.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(picker);
		return picker;
	}

	private static void click(View picker, int id) {
		View button = picker.findViewById(id);
		shadowOf(button).checkedPerformClick();
	}

	@Test
	public void buttonsWrapWithinRangeAndReportNewValue() {
		NumberPicker2 picker = show(new NumberPicker2(RuntimeEnvironment.getApplication(), null));
		final List<Integer> values = new ArrayList<Integer>();
		picker.setOnChangedListener(new NumberPicker2.OnChangedListener() {
			@Override
			public void onChange(int value) {
				values.add(value);
			}
		});
		picker.setRange(1, 3);
		picker.setCurrent(3);
		click(picker, R.id.picker_increment);
		click(picker, R.id.picker_decrement);
		click(picker, R.id.picker_decrement);
		// Starting from 3 in range 1..3, increment wraps to 1, decrement wraps back to 3, then
		// decrement gives 2. setCurrent(3) itself reported nothing.
		assertEquals("[1, 3, 2]", values.toString());
		assertEquals(2, picker.getCurrent());
		assertEquals("2", ((TextView) picker.findViewById(R.id.picker_text)).getText().toString());

		picker.setEnabled(false);
		assertFalse(picker.findViewById(R.id.picker_increment).isEnabled());
		assertFalse(picker.findViewById(R.id.picker_decrement).isEnabled());
	}

	@Test
	public void rangeMovesCurrentAndListenerGetsOldAndNew() {
		NumberPicker picker = show(new NumberPicker(RuntimeEnvironment.getApplication(), null));
		final int[] change = new int[2];
		picker.setOnChangeListener(new NumberPicker.OnChangedListener() {
			@Override
			public void onChanged(NumberPicker p, int oldVal, int newVal) {
				change[0] = oldVal;
				change[1] = newVal;
			}
		});
		picker.setRange(1, 60);
		// After setRange(1, 60) the current value is the minimum 1, so one increment reports old 1
		// and new 2.
		assertEquals(1, picker.getCurrent());
		click(picker, R.id.picker_increment);
		assertEquals(1, change[0]);
		assertEquals(2, change[1]);
	}
}
