/*
 * Wraps an existing Resources object so drawable lookups by id can be served from a drawable
 * repository first, while the other calls are forwarded to the wrapped instance. The constructor
 * hands the wrapped object's assets, metrics and configuration to the superclass and keeps both
 * the wrapped object and the repository. Both getDrawable overloads ask the repository and fall
 * back to the wrapped object only when it returns null. The density-specific drawable methods skip
 * the repository entirely. Configuration updates are pushed to the wrapped object once it is set,
 * so later reads of configuration and metrics come from it.
 */
package com.tormelin.component.languageresource.drawable;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class DrawableResource extends Resources {
    /**
     * Nearly every override calls this object. It is assigned only after the superclass
     * constructor returns, which is why updateConfiguration checks it for null.
     */
    private final Resources baseResources;
    /**
     * Only the two getDrawable overloads use this. A null result from it means there is no
     * replacement for that id.
     */
    private final CDDrawableRepository drawableRepository;

    public DrawableResource(Resources resources, CDDrawableRepository drawableRepository) {
        // The superclass needs its own assets, metrics and configuration to be a valid Resources.
        // Taking them from the wrapped object makes both start from the same state.
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        baseResources = resources;
        this.drawableRepository = drawableRepository;
    }

    @Override
    public XmlResourceParser getAnimation(int id) throws NotFoundException {
        return baseResources.getAnimation(id);
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        return baseResources.getBoolean(id);
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        return baseResources.getColor(id);
    }

    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        return baseResources.getColorStateList(id);
    }

    @Override
    public Configuration getConfiguration() {
        // This reads from the wrapped object rather than the superclass copy, so it reflects
        // updateConfiguration calls forwarded there after construction.
        return baseResources.getConfiguration();
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        return baseResources.getDimension(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        return baseResources.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        return baseResources.getDimensionPixelSize(id);
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        return baseResources.getDisplayMetrics();
    }

    @Override
    public Drawable getDrawable(@DrawableRes int id) throws NotFoundException {
        // The repository is checked first, with a null theme. If it holds a replacement for an
        // icon id, that drawable is returned and the wrapped object is never asked. Otherwise the
        // wrapped lookup runs and may throw NotFoundException.
        Drawable drawable = drawableRepository.getDrawable(id, null);
        if (drawable != null) {
            return drawable;
        }
        return baseResources.getDrawable(id);
    }

    @Override
    public Drawable getDrawableForDensity(@DrawableRes int id, int density) throws NotFoundException {
        // This goes straight to the wrapped object, so a repository replacement for this id is not
        // used when a specific density is requested.
        return baseResources.getDrawableForDensity(id, density);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public float getFloat(int id) {
        // The annotation limits callers of this forwarding to Android 10 and later.
        return baseResources.getFloat(id);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Typeface getFont(int id) throws NotFoundException {
        return baseResources.getFont(id);
    }

    @Override
    public float getFraction(int id, int base, int pbase) throws NotFoundException {
        return baseResources.getFraction(id, base, pbase);
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return baseResources.getIdentifier(name, defType, defPackage);
    }

    @Override
    public int[] getIntArray(int id) throws NotFoundException {
        return baseResources.getIntArray(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        return baseResources.getInteger(id);
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        return baseResources.getLayout(id);
    }

    @Override
    public Movie getMovie(int id) throws NotFoundException {
        return baseResources.getMovie(id);
    }

    @NonNull
    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        return baseResources.getQuantityString(id, quantity);
    }

    @NonNull
    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        return baseResources.getQuantityText(id, quantity);
    }

    @Override
    public String getResourceEntryName(int id) throws NotFoundException {
        return baseResources.getResourceEntryName(id);
    }

    @Override
    public String getResourceName(int id) throws NotFoundException {
        return baseResources.getResourceName(id);
    }

    @Override
    public String getResourcePackageName(int id) throws NotFoundException {
        return baseResources.getResourcePackageName(id);
    }

    @Override
    public String getResourceTypeName(int id) throws NotFoundException {
        return baseResources.getResourceTypeName(id);
    }

    @NonNull
    @Override
    public String getString(int id) throws NotFoundException {
        return baseResources.getString(id);
    }

    @NonNull
    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        return baseResources.getStringArray(id);
    }

    @NonNull
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return baseResources.getText(id);
    }

    @NonNull
    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        return baseResources.getTextArray(id);
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        // The caller's outValue is filled in place and nothing is returned.
        baseResources.getValue(id, outValue, resolveRefs);
    }

    @Override
    public void getValueForDensity(int id, int density, TypedValue outValue, boolean resolveRefs)
            throws NotFoundException {
        baseResources.getValueForDensity(id, density, outValue, resolveRefs);
    }

    @Override
    public XmlResourceParser getXml(int id) throws NotFoundException {
        return baseResources.getXml(id);
    }

    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        return baseResources.obtainAttributes(set, attrs);
    }

    @Override
    public TypedArray obtainTypedArray(int id) throws NotFoundException {
        return baseResources.obtainTypedArray(id);
    }

    @Override
    public InputStream openRawResource(int id) throws NotFoundException {
        return baseResources.openRawResource(id);
    }

    @Override
    public AssetFileDescriptor openRawResourceFd(int id) throws NotFoundException {
        return baseResources.openRawResourceFd(id);
    }

    @Override
    public void parseBundleExtra(String tagName, AttributeSet attrs, Bundle outBundle) throws XmlPullParserException {
        baseResources.parseBundleExtra(tagName, attrs, outBundle);
    }

    @Override
    public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle) throws XmlPullParserException, IOException {
        baseResources.parseBundleExtras(parser, outBundle);
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // If this runs while baseResources is still unassigned, such as from within the superclass
        // constructor, the superclass handles the update. Once the field is assigned, updates go
        // only to the wrapped object and the superclass copy is left as it was.
        if (baseResources == null) {
            super.updateConfiguration(config, metrics);
        } else {
            baseResources.updateConfiguration(config, metrics);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public int getColor(int id, @Nullable Theme theme) throws NotFoundException {
        // The annotation limits this themed color lookup to API 23 and later. The theme is passed
        // through unchanged and may be null.
        return baseResources.getColor(id, theme);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public ColorStateList getColorStateList(int id, @Nullable Theme theme) throws NotFoundException {
        return baseResources.getColorStateList(id, theme);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Drawable getDrawableForDensity(@DrawableRes int id, int density, @Nullable Theme theme) throws NotFoundException {
        // Like the two-argument version, this bypasses the repository. The theme is forwarded as
        // given.
        return baseResources.getDrawableForDensity(id, density, theme);
    }

    @NonNull
    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        return baseResources.getQuantityString(id, quantity, formatArgs);
    }

    @NonNull
    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        return baseResources.getString(id, formatArgs);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // The wrapped object returns def rather than throwing when the id has no text.
        return baseResources.getText(id, def);
    }

    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        baseResources.getValue(name, outValue, resolveRefs);
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        return baseResources.openRawResource(id, value);
    }

    @Override
    public Drawable getDrawable(@DrawableRes int id, @Nullable Theme theme) throws NotFoundException {
        // This uses the same repository-first order as getDrawable(int). Here the caller's theme,
        // possibly null, goes both to the repository and to the fallback lookup.
        Drawable d = drawableRepository.getDrawable(id, theme);
        if (d != null) {
            return d;
        }
        return baseResources.getDrawable(id, theme);
    }
}
