/*
 * Holds the parsed data of one animation: bounds, frame range and rate, the layer list, a keyframe
 * map keyed by long ids, precomp, image, character and font tables, and named layers used as
 * markers. All of these are stored by one call to init, so their getters return null or zero until
 * init has run. Frame math comes from startFrame, endFrame and frameRate: getFrameSpan gives their
 * difference, getDuration turns it into milliseconds, and getProgressFrame maps a progress value
 * onto the range through lerp. Warnings, a dirty counter and a PropertyStore tracker are kept
 * alongside for diagnostics.
 */
package app.animation;

import model.NamedLayer;

import utils.AnimationScale;
import utils.MathUtils;
import utils.WarningLogger;

import android.graphics.Rect;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import collection.CharacterMap;
import collection.LongMap;

public class LottieComposition {

	private Rect bounds;

	private float startFrame;
	private float endFrame;

	private List layers;

	private LongMap frames;

	private Map precomps;
	private Map images;

	private float scale;
	private CharacterMap characters;

	private Map fonts;

	private List markers;

	private int layerCount;

	private final PropertyStore tracker = new PropertyStore();
	/**
	 * A set, so a repeated warning is stored once, although addWarning still logs every call.
	 */
	private final HashSet warnings = new HashSet();
	private int dirtyCount = 0;
	private boolean performanceTracking;
	private int dpi;

	public void addWarning(String str) {
		WarningLogger.log(str);
		this.warnings.add(str);
	}

	public Rect getBounds() {
		return this.bounds;
	}

	public CharacterMap getCharacters() {
		return this.characters;
	}

	/* 获取时间*/
	public float getDuration() {
		// Span divided by frames per second gives seconds, times 1000 gives milliseconds, and the
		// long cast drops the fraction: a span of 100 frames at 30 fps gives 3333.33, returned as
		// 3333.0. With frameRate 0 the division gives infinity (or NaN for a zero span), which the
		// cast turns into Long.MAX_VALUE or 0.
		return (float) ((long) ((getFrameSpan() / this.frameRate) * 1000.0f));
	}

	public float getFrameSpan() {
		return this.endFrame - this.startFrame;
	}

	public float getEndFrame() {
		return this.endFrame;
	}

	public Map getFonts() {
		return this.fonts;
	}

	public float getProgressFrame(float progress) {
		return MathUtils.lerp(this.startFrame, this.endFrame, progress);
	}

	private float frameRate;

	public float getFrameRate() {
		return this.frameRate;
	}

	public Map getImages() {
		float scale = AnimationScale.getScale();
		// Images are rescaled only when the global scale differs from the one seen last time, each
		// value being replaced by its copy scaled by old over new: stored at 2.0 and now 4.0 gives
		// a factor of 0.5. Saving the new scale afterwards makes the next call at the same scale
		// do no work. Every value must be a ScalableValue or the cast throws.
		if (scale != this.scale) {
			for (Map.Entry entry : (Set<Map.Entry>)this.images.entrySet()) {
				this.images.put((String)entry.getKey(), ((ScalableValue)entry.getValue()).scaled(this.scale / scale));
			}
		}
		this.scale = scale;
		return this.images;
	}

	public List getLayers() {
		return this.layers;
	}

	public NamedLayer getLayer(String str) {
		// Searches the markers list, not layers, and returns the first NamedLayer whose matches
		// accepts the name, or null when none does.
		int size = this.markers.size();
		for (int i = 0; i < size; i++) {
			NamedLayer namedLayer = (NamedLayer)this.markers.get(i);
			if (namedLayer.matches(str)) {
				return namedLayer;
			}
		}
		return null;
	}

	public int getDirtyCount() {
		return this.dirtyCount;
	}

	public PropertyStore getPerformanceTracker() {
		return this.tracker;
	}

	public List getPrecomps(String str) {
		return (List) this.precomps.get(str);
	}

	public float getStartFrame() {
		return this.startFrame;
	}

	public boolean isPerformanceTracking() {
		return this.performanceTracking;
	}

	/**
	 * The dirty count changes only through this method and is added to as given, so a negative
	 * argument lowers it.
	 */
	public void addDirty(int i) {
		this.dirtyCount += i;
	}

	/**
	 * Stores every argument as given and replaces any earlier values; call it before using the
	 * getters.
	 */
	public void init(Rect bounds, float startFrame, float endFrame, float frameRate, List layers, LongMap frames, Map precomps, Map images, float scale, CharacterMap characters, Map fonts, List markers, int layerCount, int dpi) {
		this.bounds = bounds;
		this.startFrame = startFrame;
		this.endFrame = endFrame;
		this.frameRate = frameRate;
		this.layers = layers;
		this.frames = frames;
		this.precomps = precomps;
		this.images = images;
		this.scale = scale;
		this.characters = characters;
		this.fonts = fonts;
		this.markers = markers;
		this.layerCount = layerCount;
		this.dpi = dpi;
	}

	public layer.Layer getKeyframe(long key) {
		return (layer.Layer) this.frames.get(key);
	}

	/**
	 * One described entry per layer, each indented with a tab.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("LottieComposition:\n");
		Iterator it = this.layers.iterator();
		while (it.hasNext()) {
			sb.append(((layer.Layer)it.next()).describe("\t"));
		}
		return sb.toString();
	}

	public void setPerformanceTracking(boolean enabled) {
		this.performanceTracking = enabled;
	}

	/**
	 * Separate from performanceTracking: this switches the tracker itself, which drops addValue
	 * calls while disabled, and changing one setting does not change the other.
	 */
	public void setTrackingEnabled(boolean enabled) {
		this.tracker.setEnabled(enabled);
	}
}
