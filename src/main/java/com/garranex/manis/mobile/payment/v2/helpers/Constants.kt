/*
 * Gathers app-wide constants in a companion object, so code reads them as Constants.Name without
 * an instance. The groups are request codes, permission action and outcome codes, and popup menu
 * ids. There are also preference names, intent extra keys, and JSON keys and values. Bluetooth
 * message types close the set, with list, form and dialog type strings.
 */
package com.garranex.manis.mobile.payment.v2.helpers

class Constants {

	companion object {

		// Class

		const val Class_Prefix = "com.garranex.manis.mobile.payment"

		//Request Code

		const val RC_SAP_Pick_Origin = 11
		/**
		 * Request codes identify which pick a returning result belongs to, so codes handled by the
		 * same callback must differ.
		 */
		const val RC_SAP_Pick_Destination = 22
		const val RC_SAP_Pick_Shipper = 33
		const val RC_Read_Contacts = 1111
		const val RC_Speech_To_Text = 1112

		//Permission

		const val Permission_Action_Custom = 11
		const val Permission_Action_Default = 22

		/**
		 * Three outcome codes, 1 to 3, told apart only by value.
		 */
		const val Listener_Permission_Blocked = 1
		const val Listener_Permission_Success = 2
		const val Listener_Permission_Required = 3

		//Popup Menu

		const val PopupMenu_Contacts = 111
		const val PopupMenu_History = 222
		const val PopupMenu_Scan = 333
		const val PopupMenu_Voice = 444

		//Shared Preferences

		const val SP = "sharedPreferences"
		const val SP_Custom_Color_Status = "isCustomColor"
		const val SP_Custom_Color_1 = "customColor1"
		const val SP_Custom_Color_2 = "customColor2"
		const val SP_Custom_Color_3 = "customColor3"
		const val SP_Act_Finish = "ActFinish"
		const val SP_Font_Default = "continuum"
		const val SP_Menu_Configurations = "menuAndConfigurations"
		const val SP_Font = "defaultFont"
		const val SP_Firebase_User = "firebaseUser"

		//Intent

		const val Intent_Parameter = "parameter"
		const val Intent_Postage = "postage"
		const val Intent_Request = "request"
		const val Intent_Response = "response"
		const val Intent_Data = "data"

		//Json Parameter

		const val Json_Param_Status = "status"
		const val Json_Param_Status_Success = "success"
		const val Json_Param_Position = "position"
		const val Json_Param_Sub_Position = "subPosition"
		const val Json_Param_Type = "type"
		const val Json_Param_Type_List = "list"
		const val Json_Param_Type_Donation = "donation"
		const val Json_Param_Delete = "delete"
		const val Json_Param_Skip = "skip"
		const val Json_Param_Data = "data"
		const val Json_Param_MParameter = "mParameter"
		const val Json_Param_Form_Length = "formLength"
		const val Json_Param_Form_Options = "formOptions"
		const val Json_Param_App_Color_1 = "appColor1"
		const val Json_Param_App_Color_2 = "appColor2"
		const val Json_Param_App_Color_3 = "appColor3"

		const val Json_Param_Using_Container = "isUsingContainer"

		//BT

		const val BT_MESSAGE_READ = 0
		const val BT_MESSAGE_WRITE = 1
		const val BT_MESSAGE_TOAST = 2

		//PIN

		const val RC_PIN = 33

		//List

		const val List_Type_Regular = "regular"
		const val List_Type_NonRegular = "non_regular"

		//Form

		const val Form_Type_Container = "container"
		const val Form_Type_Title = "title"
		const val Form_Type_Input = "input"
		const val Form_Type_AutoSearch = "auto_search"
		const val Form_Type_Search = "search"
		const val Form_Type_Select = "select"
		const val Form_Type_Date = "date"
		const val Form_Type_Checkbox = "checkbox"

		//Dialog

		const val Dialog_Type = "dialog_type"
		const val Dialog_Type_General = "general"
		const val Dialog_Type_History = "history"
	}
}
