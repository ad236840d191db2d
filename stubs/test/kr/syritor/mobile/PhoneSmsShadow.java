/*
 * Stand-in for the phone's SMS service, which Robolectric lacks: the default SmsManager asks that
 * service for the preferred subscription, so here it answers with the default SMS subscription.
 */
package kr.syritor.mobile;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(SmsManager.class)
public class PhoneSmsShadow extends ShadowSmsManager {
    @RealObject private SmsManager real;

    @Implementation
    protected int getSubscriptionId() {
        int sub = ReflectionHelpers.getField(real, "mSubId");
        return sub == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? getDefaultSmsSubscriptionId() : sub;
    }
}
