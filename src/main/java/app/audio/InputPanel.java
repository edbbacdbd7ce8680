/*
 * Manages four canvas-drawn InputFields and an Android strip, inflated from a layout with an
 * EditText and a button, that is used to edit them. getInstance creates a single instance. Its
 * constructor attaches the strip hidden to Main.contentLayout and stores the fields in order in
 * the static widgets vector. reset(layout) chooses which fields are enabled and where they sit.
 * selectAt hit-tests a point against the vector, makes that field active, and shows the strip and
 * keyboard with the field's text. The button's onClick hides them again and copies the EditText
 * text into the active field.
 */
package app.audio;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.engine3.Renderer;

import com.ralrilia.net.pop.Main;
import com.ralrilia.net.pop.tel.R;

import java.util.Iterator;
import java.util.Vector;

public final class InputPanel implements View.OnClickListener {

	/**
	 * first and second are created with type 0 (plain text), and third and fourth with type 1
	 * (masked).
	 */
	public InputField firstWidget;

	public InputField secondWidget;

	public InputField thirdWidget;

	public InputField fourthWidget;

	static View confirmButton;

	/**
	 * These record which fields the last reset enabled. hideAll(false) clears them, while
	 * hideAll(true) keeps them for showEnabledWidgets.
	 */
	static boolean showingFourth,showingSecond, showingThird, showingFirst;

	/**
	 * Holds the four fields in the order first, second, third, fourth. selectAt and drawAll scan
	 * in that order, so where bounds overlap the earlier field wins the hit test.
	 */
	public static Vector widgets = new Vector<>();

	public static EditText editText;

	static RelativeLayout panel;

	/**
	 * The field that the EditText is editing. It is null after reset until selectAt finds a hit.
	 */
	public static InputField activeWidget;

	public static InputPanel instance;

	/**
	 * Needs Main.instance and Main.contentLayout to exist, because the strip is inflated and added
	 * at once.
	 */
	private InputPanel() {
		instance = this;
		firstWidget = new InputField(0);
		this.secondWidget = new InputField(0);
		this.thirdWidget = new InputField(1);
		this.fourthWidget = new InputField(1);
		LayoutInflater inflater = Main.instance.getLayoutInflater();
		
		panel = (RelativeLayout) inflater.inflate(R.layout.input3, null);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// The panel is a full-width strip at the top.
		params.gravity = Gravity.TOP;
		Main.contentLayout.addView(panel, params);
		InputPanel.confirmButton = Main.instance.findViewById(R.id.button1);
		InputPanel.confirmButton.setOnClickListener(this);
		InputPanel.editText = Main.instance.findViewById(R.id.editText1);
		panel.setVisibility(View.GONE);
		widgets.add(this.firstWidget);
		widgets.add(this.secondWidget);
		widgets.add(this.thirdWidget);
		widgets.add(this.fourthWidget);
		this.firstWidget.setColor(10049);
		this.secondWidget.setColor(10049);
		this.thirdWidget.setColor(10049);
		this.fourthWidget.setColor(10049);
	}

	/**
	 * The constructor stores itself in instance, so the object created by new is not kept here.
	 */
	public static InputPanel getInstance() {
		
		if (instance == null) {
			new InputPanel();
		}

		return instance;
	}

	/**
	 * Focuses the field under the given point and opens the soft keyboard for it.
	 */
	public static void selectAt(int x, int y) {
		boolean found = false;
		InputField widget;

		for (int index = 0; index < widgets.size(); ++index) {
			widget = (InputField) widgets.get(index);
			// The hit test looks only at bounds, not at state.
			if (Renderer.hitsButton(widget, x, y)) {
				if (activeWidget != null) {
					activeWidget.focused = false;
				}

				// The old field loses its focus flag and the EditText is emptied before the new
				// field becomes active.
				editText.setText("");
				activeWidget = widget;
				found = true;
				break;
			}
		}

		// With no hit, the focus, strip and keyboard are left as they were.
		if (found) {
			activeWidget.focused = true;
			InputMethodManager inputManager = (InputMethodManager) Main.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
			panel.setVisibility(View.VISIBLE);
			editText.requestFocus();
			inputManager.showSoftInput(editText, 0);
			// The EditText starts with the field's current text and the cursor at its end; for
			// example, "abc" puts the selection at 3.
			editText.setText(activeWidget.getText());
			editText.setSelection(activeWidget.getText().length());
		}
	}

	public static boolean isShowing() {
		return panel.getVisibility() == View.VISIBLE;
	}

	public static void hide() {
		panel.setVisibility(View.GONE);
	}

	/**
	 * Clears all fields and lays them out for the given form layout.
	 */
	public void reset(int layout) {
		// All fields are first disabled, emptied and unfocused, so only the chosen layout's fields
		// remain. A layout outside 0 to 10 leaves all of them hidden.
		this.firstWidget.setEnabled(false);
		this.secondWidget.setEnabled(false);
		this.thirdWidget.setEnabled(false);
		this.fourthWidget.setEnabled(false);
		this.firstWidget.setText("");
		this.secondWidget.setText("");
		this.thirdWidget.setText("");
		this.fourthWidget.setText("");
		showingFirst = false;
		showingThird = false;
		showingFourth = false;
		showingSecond = false;
		
		this.firstWidget.init();
		this.secondWidget.init();
		this.thirdWidget.init();
		this.fourthWidget.init();

		// The first field's colour becomes 0 for every layout; only layout 10 replaces it.
		this.firstWidget.setColor(0);

		Iterator iterator = widgets.iterator();
		InputField widget = null;

		while (iterator.hasNext()) {
			widget = (InputField) iterator.next();
			widget.focused = false;
		}

		if (activeWidget != null) {
			activeWidget.focused = false;
		}

		// Each layout sets left, top and width for the fields it enables. For example, layout 1
		// puts first and second at x 343 with tops 217 and 287, both 220 wide.
		if (layout == 0) {
			this.firstWidget.setBounds(250+4, 115, 320);
			this.firstWidget.setEnabled(true);
			showingFirst = true;
		} else if (layout == 1) {
			this.firstWidget.setBounds(343, 215+2, 220);
			this.firstWidget.setEnabled(true);
			this.secondWidget.setBounds(343, 287, 220);
			this.secondWidget.setEnabled(true);
			showingFirst = true;
			showingSecond = true;
		} else if (layout == 2) {
			this.firstWidget.setBounds(334, 243, 200);
			this.firstWidget.setEnabled(true);
			showingFirst = true;
			this.secondWidget.setBounds(334, 294, 200);
			this.secondWidget.setEnabled(true);
			showingSecond = true;
		} else if (layout == 3) {
			this.firstWidget.setBounds(83, 189, 341);
			this.thirdWidget.setBounds(83, 362, 341);
			this.firstWidget.setEnabled(true);
			this.thirdWidget.setEnabled(true);
			showingFirst = true;
			showingThird = true;
		} else if (layout == 4) {
			this.firstWidget.setBounds(83, 189, 220);
			this.thirdWidget.setBounds(83, 362, 220);
			this.fourthWidget.setBounds(83, 535, 220);
			this.firstWidget.setEnabled(true);
			this.thirdWidget.setEnabled(true);
			this.fourthWidget.setEnabled(true);
			showingFirst = true;
			showingThird = true;
			showingFourth = true;
		} else if (layout == 5) {
			this.firstWidget.setBounds(83, 619, 220);
			this.firstWidget.setEnabled(true);
			showingFirst = true;
		} else if (layout == 6) {
			this.firstWidget.setBounds(382, 108, 220);
			this.firstWidget.setEnabled(true);
			showingFirst = true;
		} else if (layout == 7) {
			this.firstWidget.setBounds(310, 375, 220);
			this.firstWidget.setEnabled(true);
			showingFirst = true;
		} else if (layout == 8) {
			this.firstWidget.setBounds(310, 175, 220);
			this.firstWidget.setEnabled(true);
			showingFirst = true;
			this.secondWidget.setBounds(310, 245, 220);
			this.secondWidget.setEnabled(true);
			showingSecond = true;
		} else if (layout == 9) {
			this.secondWidget.setBounds(343, 287, 220);
			this.secondWidget.setEnabled(true);
			showingSecond = true;
		} else if (layout == 10) {
			this.firstWidget.setColor(16777215);
			this.firstWidget.setBounds(10, 175, 220);
			this.firstWidget.setEnabled(true);
			showingFirst = true;
		}

		// The first enabled field in the order first, second, third gets the focus flag so its
		// caret blinks; for example, layout 9 focuses second. The fourth field is never chosen
		// here.
		if (this.firstWidget.getState() == 0) {
			this.firstWidget.focused = true;
		} else if (this.secondWidget.getState() == 0) {
			this.secondWidget.focused = true;
		} else if (this.thirdWidget.getState() == 0) {
			this.thirdWidget.focused = true;
		}

		// Clearing this means onClick writes to no field until selectAt picks one.
		activeWidget = null;
	}

	/**
	 * Hides all fields; unless keepFlags is set, they are also forgotten for showEnabledWidgets.
	 */
	public void hideAll(boolean keepFlags) {
		firstWidget.setEnabled(false);
		secondWidget.setEnabled(false);
		fourthWidget.setEnabled(false);
		thirdWidget.setEnabled(false);
		fourthWidget.setEnabled(false);
		if (!keepFlags) {
			showingFirst = false;
			showingThird = false;
			showingSecond = false;
			showingFourth = false;
		}
	}

	public static void clearAll() {
	}

	/**
	 * Re-enables exactly the fields flagged by the last reset, unless hideAll(false) has cleared
	 * those flags since.
	 */
	public void showEnabledWidgets() {
		if (showingFirst) {
			this.firstWidget.setEnabled(true);
		}

		if (showingThird) {
			this.thirdWidget.setEnabled(true);
		}

		if (showingSecond) {
			this.secondWidget.setEnabled(true);
		}

		if (showingFourth) {
			this.fourthWidget.setEnabled(true);
		}
	}

	/**
	 * Iterates over every field; disabled ones paint nothing because draw checks state 0.
	 */
	public static void drawAll() {
		Iterator iterator = widgets.iterator();

		while (iterator.hasNext()) {
			InputField widget = (InputField) iterator.next();
			widget.draw();
		}

	}

	public String getFirstText() {
		return this.firstWidget.getText();
	}

	/**
	 * The third field is the masked one that layouts 3 and 4 enable.
	 */
	public String getPasswordText() {
		return this.thirdWidget.getText();
	}

	public String getConfirmPasswordText() {
		return this.fourthWidget.getText();
	}

	/**
	 * Hides the strip and the soft keyboard, then writes the EditText contents into the active
	 * field. With no active field, the typed text is dropped.
	 */
	@Override
	public final void onClick(View view) {
		hide();
		((InputMethodManager) Main.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (activeWidget != null) {
			activeWidget.setText(InputPanel.editText.getText().toString());
		}

	}

}
