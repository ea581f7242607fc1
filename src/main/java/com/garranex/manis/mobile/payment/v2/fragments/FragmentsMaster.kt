/*
 * Abstract Fragment base that fixes the shape of setup for its subclasses. Each subclass must
 * supply className, parameter and five obj* steps. The open hooks are empty, so a subclass
 * overrides only the finer steps it needs. The base itself calls none of these methods.
 */
package com.garranex.manis.mobile.payment.v2.fragments

import androidx.fragment.app.Fragment
import org.json.JSONObject

abstract class FragmentsMaster : Fragment() {

	abstract var className: String
	abstract var parameter: JSONObject

	/**
	 * The accounts fragment calls this from onCreateView, and it runs declaration, default,
	 * stylish and action in turn.
	 */
	abstract fun objCall()

	abstract fun objDeclaration()

	abstract fun objDefault()

	abstract fun objStylish()

	abstract fun objAction()

	open fun objDeclarationParameter() {}

	///////////////////////////////////////////
	/////////////////Basic/////////////////////
	///////////////////////////////////////////

	open fun objDeclarationInit() {}

	open fun objDeclarationHelpers() {}

	open fun objDeclarationForm() {}

	open fun objDefaultToolbar() {}

	open fun objDefaultProgressBar() {}

	open fun objDefaultText() {}

	open fun objDefaultHint() {}

	open fun objDefaultLabel() {}

	open fun objDefaultForm() {}

	open fun objStylishFont() {}

	open fun objStylishBackground() {}

	open fun objStylishForm() {}


}
