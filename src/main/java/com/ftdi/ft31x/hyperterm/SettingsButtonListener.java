/*
 * Makes the Settings button toggle the settings menu through term.toggleSettingsMenu.
 */
package com.ftdi.ft31x.hyperterm;

import android.view.View;

class SettingsButtonListener implements View.OnClickListener {
	final FT31xHyperTerm term;

	SettingsButtonListener(FT31xHyperTerm term){
		this.term = term;
	}
	@Override
	public void onClick(View v) {
		term.toggleSettingsMenu();
	}
}
