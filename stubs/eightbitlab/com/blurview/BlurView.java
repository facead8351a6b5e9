package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Stand-in for BlurView: a plain FrameLayout; its setup chain is accepted and no blur is drawn. */
public class BlurView extends FrameLayout {
	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Setup setupWith(ViewGroup root) {
		return new Setup();
	}

	public static class Setup {
		public Setup windowBackground(Drawable background) {
			return this;
		}

		public Setup blurAlgorithm(RenderScriptBlur algorithm) {
			return this;
		}

		public Setup blurRadius(float radius) {
			return this;
		}
	}
}
