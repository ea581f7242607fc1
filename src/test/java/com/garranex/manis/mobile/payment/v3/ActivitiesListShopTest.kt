/*
 * Builds the list screen and the shop screen under Robolectric and checks that neither one
 * finishes itself during setup.
 */
package com.garranex.manis.mobile.payment.v3

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivitiesListShopTest {
    @Test fun theListAndShopScreensOpen() {
        // setup() runs create, start and resume, so a screen that closes itself on start would
        // already report isFinishing here.
        assertFalse(Robolectric.buildActivity(ActivitiesList::class.java).setup().get().isFinishing)
        assertFalse(Robolectric.buildActivity(ActivitiesShop::class.java).setup().get().isFinishing)
    }
}
