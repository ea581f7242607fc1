/*
 * Gathers hardware, OS, SIM and network details into a JSON object stored under the "device" key
 * of the caller's JSON. set must run first, because it stores the context in a companion field
 * that the context-based readers dereference with !!. Simple readers return Build, Settings and
 * TimeZone values, while the subscription and telephony readers add nested entries and catch
 * SecurityException when phone permissions are denied. Null values are dropped, since
 * JSONObject.put with null removes the key.
 */
package com.garranex.manis.mobile.payment.v3.information

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class Device {
	companion object {
		private const val AMAZON_DEVICE = "Amazon"
		private const val AMAZON_PLATFORM = "amazon-fireos"
		private const val ANDROID_PLATFORM = "Android"
		
		private var context: Context? = null
		
		fun set(ctx: Context, information: JSONObject) {
			context = ctx
			
			val device = JSONObject().also {
				it.put("platform",		getPlatform())
				it.put("uuid", 			getUuid())
				it.put("mode",			getModel())
				it.put("productName",	getProductName())
				it.put("manufacturer",	getManufacturer())
				it.put("serialNumber",	getSerialNumber())
				it.put("osVersion",		getOSVersion())
				it.put("sdkVersion",	getSDKVersion())
				it.put("timeZoneID",	getTimeZoneID())
				it.put("isVirtual", 	isVirtual())
				
				// These two write into the device object themselves and may add nothing.
				getSubscriptionManager(it)
				getTelephonyManager(it)
			}
			
			information.put("device", device)
		}
		
		@SuppressLint("MissingPermission")
		private fun getSubscriptionManager(information: JSONObject) {
			val array = JSONArray()
			var list: MutableList<SubscriptionInfo>? = null
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					val SubsManager = (context!!.getSystemService(SubscriptionManager::class.java))
					list = SubsManager.accessibleSubscriptionInfoList
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					val SubsManager = context!!.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
					list = SubsManager.activeSubscriptionInfoList
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
					val SubsManager = SubscriptionManager.from(context!!)
					list = SubsManager.activeSubscriptionInfoList
				}
				
				if (list != null && list.size > 0) {
					for (subsInfo in list) {
						val subsManager = JSONObject().also {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
								it.put("isEmbedded", subsInfo.isEmbedded)
							} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
								it.put("carrierName", subsInfo.carrierName)
								it.put("countryIso", subsInfo.countryIso)
								it.put("dataRoaming", subsInfo.dataRoaming)
								it.put("displayName", subsInfo.displayName)
								it.put("iccId", subsInfo.iccId)
								it.put("iconTint", subsInfo.iconTint)
								it.put("mcc", subsInfo.mcc)
								it.put("mnc", subsInfo.mnc)
								it.put("number", subsInfo.number)
								it.put("simSlotIndex", subsInfo.simSlotIndex)
								it.put("subscriptionId", subsInfo.subscriptionId)
							}
						}
						
						array.put(subsManager)
					}
					
					information.put("subsManager", array)
				}
			} catch (e: SecurityException) {
				// A null value removes the key, so a denied permission leaves subsManager absent.
				information.put("subsManager", null as JSONObject?)
			}
		}
		
		@SuppressLint("MissingPermission", "HardwareIds")
		private fun getTelephonyManager(information: JSONObject) {
			val manager = JSONObject()
			try {
				(context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).also {
					
					manager.put("callState", it.callState)
					manager.put("dataActivity", it.dataActivity)
					manager.put("dataState", it.dataState)
					
					// deviceId and imei always get the same value: ANDROID_ID from Q, MEID for
					// CDMA phones or IMEI otherwise on O and P, and getDeviceId before O.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						manager.put("deviceId", getUuid())
						manager.put("imei", getUuid())
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						Log.d("ActUserChecking", "ke 2")
						if (it.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
							manager.put("deviceId", it.meid)
							manager.put("imei", it.meid)
						}
						else {
							manager.put("deviceId", it.imei)
							manager.put("imei", it.imei)
						}
					}
					else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						manager.put("deviceId", it.deviceId)
						manager.put("imei", it.deviceId)
					}
					
					// These getters exist only from P, and the next block's only from O, hence the
					// SDK guards.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						manager.put("nai", it.nai)
						manager.put("simCarrierId", it.simCarrierId)
						manager.put("simCarrierIdName", it.simCarrierIdName)
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						manager.put("isDataEnabled", it.isDataEnabled)
						manager.put("networkSpecifier", it.networkSpecifier)
					}
					
					manager.put("line1Number", it.line1Number)
					manager.put("networkCountryIso", it.networkCountryIso)
					manager.put("networkOperator", it.networkOperator)
					manager.put("networkOperatorName", it.networkOperatorName)
					manager.put("networkType", it.networkType)
					manager.put("simCountryIso", it.simCountryIso)
					manager.put("simOperator", it.simOperator)
					manager.put("simOperatorName", it.simOperatorName)
					manager.put("simState", it.simState)
					
					information.put("telManager", manager)
				}
			} catch (e: SecurityException) {
				Log.d("SecurityExceptionx", e.message.toString())
			}
		}
		
		private fun getPlatform(): String {
			return if (isAmazonDevice()) AMAZON_PLATFORM else ANDROID_PLATFORM
		}
		
		@SuppressLint("HardwareIds")
		private fun getUuid(): String? {
			return Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
		}
		
		private fun getModel(): String? = Build.MODEL
		private fun getProductName(): String = Build.PRODUCT
		private fun getManufacturer(): String = Build.MANUFACTURER
		
		@SuppressLint("HardwareIds")
		private fun getSerialNumber(): String {
			return try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Build.getSerial()
				} else {
					Build.SERIAL
				}
			} catch (e: SecurityException) {
				"SecurityException"
			}
		}
		
		private fun getOSVersion(): String = Build.VERSION.RELEASE
		private fun getSDKVersion(): String = Build.VERSION.SDK_INT.toString()
		private fun getTimeZoneID(): String? = TimeZone.getDefault().id
		/**
		 * Exact, case-sensitive match; any other manufacturer gives the Android platform name.
		 */
		private fun isAmazonDevice(): Boolean  = Build.MANUFACTURER == AMAZON_DEVICE
		/**
		 * A string check only: true when the fingerprint contains generic or the product name
		 * contains sdk.
		 */
		private fun isVirtual(): Boolean {
			return Build.FINGERPRINT.contains("generic")
					|| Build.PRODUCT.contains("sdk")
		}
	}
}
