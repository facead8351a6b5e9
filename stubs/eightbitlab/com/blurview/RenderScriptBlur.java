package eightbitlab.com.blurview;

import android.content.Context;

/** Stand-in for BlurView's RenderScript blur algorithm; it blurs nothing. */
public class RenderScriptBlur {
	public RenderScriptBlur(Context context) {
	}
}
