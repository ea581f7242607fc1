package com.garranex.manis.mobile.payment.v1.fragments

/**
 * Bundle keys for fragment arguments; private, so same-named keys elsewhere don't clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
