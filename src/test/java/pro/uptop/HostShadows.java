package pro.uptop;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Patches to Robolectric, the app's host here (robolectric.properties lists them): in place of
 * Robolectric's own shadows, which record tabs without starting them, TabHost starts its tab's
 * activity through the real LocalActivityManager, as a device does, with the TabActivity as its
 * parent. Empty shadows let the real code run.
 */
public class HostShadows {

@Implements(TabHost.class)
public static class ShadowTabHost extends ShadowViewGroup {
}

@Implements(TabHost.TabSpec.class)
public static class ShadowTabSpec {
}

@Implements(Activity.class)
public static class ShadowActivity extends org.robolectric.shadows.ShadowActivity {
    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }
}

@Implements(ActivityGroup.class)
public static class ShadowActivityGroup extends ShadowActivity {
}

@Implements(TabActivity.class)
public static class ShadowTabActivity extends ShadowActivityGroup {
}

/** On SDK 35 ActivityThread asks this with a null context; no activity here is a sandbox's. */
@Implements(SdkSandboxActivityAuthority.class)
public static class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
}
