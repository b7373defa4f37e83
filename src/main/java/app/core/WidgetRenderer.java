/*
 * Builds bitmaps for a host: icons for activities and app widgets, widget previews, and
 * single-channel text layers. Activity icons come from a file path, an icon pack mapping, a
 * resource named in another package, or the activity's or application's own icon, in that order,
 * and are drawn into ARGB bitmaps. Text goes through a RelativeLayout holding an
 * EllipsizingTextView whose size is scaled so one line has the requested pixel height, then is
 * drawn into an ALPHA_8 bitmap. renderText and measureText2 write shared fields that drawTextLayer
 * reads, and packageManager is static and set by the constructor, so the icon loaders see null
 * until a renderer exists.
 */
package app.core;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartalin.techdemo.R;

import java.util.ArrayList;

/**
 * Holds one reusable text view and its layout state, so calls on an instance share and overwrite
 * each other's settings.
 */
public class WidgetRenderer
{
    public static final byte[] stringTable={
            51, -84, 110, -9, -15, 8, -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -23,
            -46, -1, -8, 13, -21, 2, -15, 8, -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -68, 1, 61, -36, -19,
            -4, -10, 8, -8, 0, 22, -22, -15, 11, -8, 0, -15, -8, 9, -8, -14, 0, -17, 34, -19, -4, -10, 8, -8, 0, 22,
            -22, -15, 11, -8, 0, -15, -15, 8, -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -68, 1, 61, -21, -49,
            -2, 2, 1, 4, 0, -21, 9, -8, -1, 35, -39, 6, -11
    };

    /**
     * rc[1] and rc[2] give the bitmap size and rc[3] to rc[6] the left, top, right and bottom of
     * the rectangle the icon is drawn into; the result is null when no source yields an image.
     */
    public Bitmap loadActivityIcon(int[] rc, String packageName, String activityName, String iconPackageAndName) throws Throwable
    {
        int imgW=rc[1];
        int imgH=rc[2];

        int midLeft=rc[3];
        int midTop=rc[4];
        int midRight=rc[5];
        int midBtm=rc[6];

        Bitmap bmp=null;

        // The package and file loader is tried only when the inner rectangle touches an edge. For
        // example, rc={_,96,96,0,0,96,96} tries it, while {_,96,96,8,8,88,88} goes straight to the
        // drawable path below.
        if ((midLeft==0) || (midTop==0) || (midRight==imgW) || (midBtm==imgH))
        {
            bmp=loadIconFromPackage(packageName, activityName, iconPackageAndName, imgW, imgH);
        }

        if(bmp==null)
        {
            Drawable drawbl=null;
            ActivityInfo info=null;

            // Reached when the first loader was skipped or returned null; the activity's own icon
            // drawable is used when the activity can be found.
            if(packageManager!=null)
            {
                info=PackageLookup.findActivity(packageManager, packageName, activityName);
            }

            if(info!=null)
            {
                drawbl=info.loadIcon(packageManager);
            }
            else if(packageManager!=null)
            {
                // With no matching activity, the application record is read instead and may supply
                // a placeholder drawable.
                ApplicationInfo appInfo=PackageLookup.findApplication(packageManager, packageName);
                if(appInfo!=null)
                {
                    byte tableByte=stringTable[50];
                    // The class is loaded by a name built by decodeString from the table, and an
                    // int field, also named by decodeString, is read from appInfo by reflection.
                    Class<?> lookupClass=Class.forName(decodeString(tableByte, tableByte|0x49, stringTable[50]));
                    int fieldLengthDelta=seed|0x11;
                    int fieldKeyBase=stringTable[10]+1;

                    // Flag bit 0x40000 set: use the external storage placeholder icon
                    if((lookupClass.getField(decodeString(fieldLengthDelta, fieldKeyBase, fieldKeyBase&0xf)).getInt(appInfo)&0x40000)==262144)
                    {
                        try
                        {
                            // currentActivity may be null; the resulting NullPointerException is
                            // swallowed and drawbl stays null, so the method returns null.
                            drawbl=ActivityTracker.currentActivity.getResources().getDrawable(R.drawable.external_storage);
                        } catch(NullPointerException e)
                        { }
                    }
                }
            }

            if(drawbl!=null)
            {
                // The drawable is scaled into the rc rectangle inside a transparent imgW by imgH
                // bitmap.
                bmp=drawDrawableInBounds(drawbl, imgW, imgH, midLeft, midTop, midRight, midBtm);
            }
        }

        return bmp;
    }

    /**
     * Combined with 0x11 in loadActivityIcon to form the first argument to decodeString.
     */
    private static int seed=12;

    // Decodes a string from the string table
    public static String decodeString(int fieldIndex, int keyBase, int keyIndex)
    {
        int pos=keyBase+4;
        byte[] table=stringTable;
        int current=keyIndex+97;
        int length=34-fieldIndex;
        int index=-1;
        byte[] raw=new byte[length];
        int last=length-1;

        if(table==null)
        {
            current=current-pos-2;
        }

        while(true)
        {
            index++;
            raw[index]=(byte) current;
            pos++;
            if(index==last)
            {
                // The hibyte constructor maps each byte to a char with a zero high byte, so
                // negative bytes become chars 0x80 to 0xFF.
                return new String(raw, 0);
            }
            current=current-table[pos]-2;
        }
    }

	/**
	 * The drawable is stretched to the full width by height and not kept to its aspect ratio.
	 */
	static Bitmap drawableToBitmap(Drawable drawable, int width, int height)
    {
        Bitmap bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null);
        return bitmap;
    }

    /**
     * The density argument is the target pixel width from loadIconFromPackage, and it chooses
     * which density bucket to load. Example on API 21 with width 64: dpi starts at 480, becomes
     * 320 since 64<=96, then 240 since 64<=72. Returns null when the resource has no drawable.
     */
    @TargetApi(15)
	private static Bitmap decodeResourceForDensity(Resources resources, int id, int density)
    {
        Bitmap result=null;
        Drawable drawable;

        // Target density
        int dpi=240;

        // API 9 or later
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
        {
            dpi=320;

            // Android 4.1 or later:
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
                dpi=480;

            // Small targets on API 9 and later step down from 480 to 320 so a smaller source is
            // decoded.
            if(density<=96)
                dpi=320;
        }

        if(density<=72)
            dpi=240;

        if(density<=48)
            dpi=160;

        try
        {
            drawable=resources.getDrawableForDensity(id, dpi);
            // Intrinsic sizes are clamped to at least 1 because createBitmap rejects zero and
            // getIntrinsic* return -1 for sizeless drawables.
            result=drawableToBitmap(drawable, Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1));
        } catch(Resources.NotFoundException e)
        { }

        return result;
    }

    private Bitmap loadIconFromPackage(String fullActivityNamePrefix, String fullActivityNameSuffix, String iconPackageAndName, int width, int height)throws Throwable
    {
        ActivityInfo info=null;
        Bitmap bmp=null;

        // Icon loaded from a file:
        if(iconPackageAndName.startsWith("file://"))
        {
            // Remove "file://" and decode the file
            bmp=BitmapFactory.decodeFile(iconPackageAndName.substring(7, iconPackageAndName.length()), decodeOptions);
        }
        else
        {
            Resources resources=null;
            int drawbl=0;

            // Icon Packs mode
            if(iconPackageAndName.length()==0)
            {
                // The icon pack is keyed by "package/activity".
                String fullActivityName=fullActivityNamePrefix+"/"+fullActivityNameSuffix;
                IconPackModule iconPackModule=(IconPackModule) ModuleRegistry.findModule("IconPackModule");

                // Attempt to get the icon specified in the icon pack:
                if(iconPackModule!=null)
                {
                    String icon=iconPackModule.getDrawableFor(fullActivityName);
                    if(icon!=null)
                    {
                        // The icon pack's answer replaces the empty string, so the colon branch
                        // below resolves it like any custom reference.
                        iconPackageAndName=icon;
                    }
                }
            }

            // Custom package referenced
            // for the icon?
            if(iconPackageAndName.length()>0)
            {
                // Retrieve the package name only:
                int colonPos=iconPackageAndName.indexOf(':');

                if(colonPos>=0)
                {
                    String customPackageName;
                    // The package is the text before the first colon, while getIdentifier below
                    // takes the whole "package:type/name" string.
                    customPackageName=iconPackageAndName.substring(0, colonPos);

                    // Load the resources the specified custom package:
                    try
                    {
                        try
                        {
                            // getResourcesForApplication is found and invoked on packageManager by
                            // reflection on a class whose name comes from decodeString.
                            resources=(Resources) Class.forName(decodeString(stringTable[7], -stringTable[24], stringTable[50])).getMethod("getResourcesForApplication", String.class).invoke(packageManager, customPackageName);
                        } catch(Throwable e)
                        {
                            // Reflection wraps exceptions thrown by the target, so the cause is
                            // rethrown to let the outer block catch NameNotFoundException; any
                            // other cause propagates out of the method.
                            throw e.getCause();
                        }
                    } catch (PackageManager.NameNotFoundException e)
                    { }

                    if(resources!=null)
                    {
                        drawbl=resources.getIdentifier(iconPackageAndName, null, null);
                        if(drawbl!=0)
                        {
                            // getDrawableForDensity needs API 15, so older systems decode the raw
                            // resource with decodeOptions.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                bmp=BitmapFactory.decodeResource(resources, drawbl, decodeOptions);
                            else
                                bmp=decodeResourceForDensity(resources, drawbl, width);
                        }
                    }
                }
            }

            // If no bitmap is found:
            if(bmp==null)
            {
                // Retrieve the ActivityInfo of the activity:
                if(packageManager!=null)
                {
                    // Falls back to the activity's own icon when the custom reference or icon pack
                    // gave nothing.
                    info=PackageLookup.findActivity(packageManager, fullActivityNamePrefix, fullActivityNameSuffix);
                }

                // Grab the icon from the application package:
                if(info!=null)
                {
                    // Get Resources from the package:
                    try
                    {
                        try
                        {
                            resources=(Resources) Class.forName(decodeString(stringTable[7], -stringTable[24], stringTable[50])).getMethod("getResourcesForApplication", String.class).invoke(packageManager, fullActivityNamePrefix);
                        } catch(Throwable e)
                        {
                            throw e.getCause();
                        }
                    } catch(PackageManager.NameNotFoundException e)
                    {
                        // Package not found: keep the resources as they are
                    }

                    if(resources!=null)
                    {
                        // getIconResource gives the activity's icon id within its package's
                        // resources.
                        drawbl=info.getIconResource();

                        // Decode the icon resource
                        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            bmp=BitmapFactory.decodeResource(resources, drawbl, decodeOptions);
                        else
                            bmp=decodeResourceForDensity(resources, drawbl, width);
                    }
                }
            }
        }

        if(bmp!=null)
        {
            int ww=bmp.getWidth();
            int hh=bmp.getHeight();

            // Scaling happens only when both sides differ. For a 96x96 target, a 144x144 source is
            // scaled, but a 96x120 source is returned as is.
            if((ww!=width)&&(hh!=height))
            {
                Bitmap bmpResized = Bitmap.createScaledBitmap(bmp, width, height, true);
                // createScaledBitmap can return the same object, so the source is recycled only
                // when a new bitmap was made.
                if(bmp!=bmpResized)
                {
                    bmp.recycle();
                    bmp=bmpResized;
                }
            }
        }
        return bmp;
    }

    /**
     * Draws the widget provider's icon into the rc rectangle as loadActivityIcon does; it returns
     * null when no provider is found, the package's resources cannot be loaded, or packageManager
     * is null.
     */
    public Bitmap loadWidgetIcon(int[] rc, String packageName, String activityName)throws Throwable
    {
        AppWidgetProviderInfo info;
        Resources pkgResources=null;
        Drawable drawbl=null;

        info=(packageManager!=null) ? ApplicationLauncher.findProviderInfo(new ComponentName(packageName, activityName)) : null;

        // Grab the icon from the application package:
        if(info!=null)
        {
            // Get Resources from the package:
            try
            {
                try
                {
                    pkgResources=(Resources) Class.forName(decodeString(stringTable[7], -stringTable[24], stringTable[50])).getMethod("getResourcesForApplication", String.class).invoke(packageManager, packageName);
                } catch(Throwable e)
                {
                    throw e.getCause();
                }
            } catch(PackageManager.NameNotFoundException e)
            {
                // Package not found: leave the resources null
            }

            // If the resource pack is not null:
            if(pkgResources!=null)
            {
                // info.icon is a resource id inside the provider's package, so it must be resolved
                // against that package's Resources and not the host's.
                drawbl=pkgResources.getDrawable(info.icon);
            }
        }

        int imgW=rc[1];
        int imgH=rc[2];

        int midLeft=rc[3];
        int midTop=rc[4];
        int midRight=rc[5];
        int midBtm=rc[6];

        Bitmap bmp=drawbl!=null ? drawDrawableInBounds(drawbl, imgW, imgH, midLeft, midTop, midRight, midBtm) : null;
        return bmp;
    }

    /**
     * Uses the provider's preview drawable when there is one, fitted to rc[1] by rc[2]; otherwise
     * it builds a placeholder grid showing the widget icon in the first cell.
     */
    public Bitmap loadWidgetPreview(int[] rc, String packageName, String activityName)throws Throwable
    {
        ComponentName cn=new ComponentName(packageName, activityName);
        final AppWidgetProviderInfo info=ApplicationLauncher.findProviderInfo(cn);
        Bitmap bmp=null;
        Resources pkgResources=null;
        final Drawable drawbl=(info!=null) ? ApplicationLauncher.loadPreviewDrawable(ActivityTracker.currentActivity, info) : null;

        final int imgW=rc[1];
        int imgH=rc[2];

        // Scale the preview to fit, keeping its aspect ratio:
        if(drawbl!=null)
        {
            // factor is height over width, each clamped to at least 1 so a missing intrinsic size
            // cannot divide by zero.
            float factor=(float) (Math.max(drawbl.getIntrinsicHeight(), 1))/Math.max(drawbl.getIntrinsicWidth(), 1);
            int maxW;
            int maxH;

            // Landscape previews fill the width and portrait ones the height. Example: a 200x100
            // preview in 300x300 gives factor 0.5, so maxW=300 and maxH=150.
            if(factor<1)
            {
                maxW=imgW;
                maxH=(int) (imgH*factor);
            }
            else
            {
                maxW=(int) (imgW/factor);
                maxH=imgH;
            }

            // Never scale above the intrinsic size:
            if((maxW>drawbl.getIntrinsicWidth())||(maxH>drawbl.getIntrinsicHeight()))
            {
                // If either side would grow, both return to the intrinsic size, which keeps the
                // ratio; the 300x150 example becomes 200x100.
                maxH=Math.max(drawbl.getIntrinsicHeight(), 1);
                maxW=Math.max(drawbl.getIntrinsicWidth(), 1);
            }

            bmp=drawableToBitmap(drawbl, maxW, maxH);
        }
        else
        {
            // Get Resources from the package:
            try
            {
                try
                {
                    pkgResources=(Resources) Class.forName(decodeString(stringTable[7], -stringTable[24], stringTable[50])).getMethod("getResourcesForApplication", String.class).invoke(packageManager, packageName);
                } catch(Throwable e)
                {
                    throw e.getCause();
                }
            } catch(PackageManager.NameNotFoundException e)
            {
                // Package not found: leave the resources null
            }

            // If the resource pack is not null:
            if(pkgResources!=null&&info!=null)
            {
                Drawable drawDef=pkgResources.getDrawable(info.icon);
                if(drawDef!=null)
                {
                    // Fetch the subgrid size of the widget
                    int[] subGrid= WidgetHost.toCellSize(WidgetHost.getMinSizeCells(info));

                    // The width of each tile,
                    // and the height:
                    int tileW=(int)(imgW/(float)subGrid[0]);
                    int tileH=(int)(imgH/(float)subGrid[1]);

                    // Native image dimensions:
                    int ww=drawDef.getIntrinsicWidth();
                    int hh=drawDef.getIntrinsicHeight();

                    // When the icon is smaller in area than one tile, tiles shrink to the icon's
                    // size so the icon is not enlarged.
                    if((tileW*tileH)>(ww*hh))
                    {
                        tileW=ww;
                        tileH=hh;
                    }

                    // Border around each tile:
                    int edge=Math.max(Math.max(tileW, tileH)/10, 2);
                    ww=Math.max(tileW, tileH)-edge*2;
                    hh=Math.max(tileW, tileH)-edge*2;

                    bmp=Bitmap.createBitmap((ww+edge*2)*subGrid[0], (hh+edge*2)*subGrid[1], Bitmap.Config.ARGB_8888);
                    if(bmp!=null)
                    {
                        // Create a canvas over this image:
                        Canvas canvas=new Canvas(bmp);

                        // Clear to transparent:
                        bmp.eraseColor(0);
                        Paint painter=new Paint();
                        painter.setColor(Color.GRAY);

                        for(int j=0; j<subGrid[1]; j++)
                        {
                            // Cell (i,j) starts at edge+(ww+2*edge)*i, so in the example the grey
                            // squares are drawn at x=52, 100, 148 in the first row.
                            for(int i=0; i<subGrid[0]; i++)
                            {
                                // The first cell holds the icon
                                if((j==0)&&(i==0))
                                {
                                    // Set the drawable's bounds (That is, the drawing rect)
                                    drawDef.setBounds(edge, edge, edge+ww, edge+hh);
                                    drawDef.draw(canvas);
                                }
                                else
                                {
                                    // The other cells are grey placeholders:
                                    int x = edge+(edge*2+ww)*i;
                                    int y = edge+(edge*2+hh)*j;
                                    int x2 = x+ww;
                                    int y2 = y+hh;

                                    canvas.drawRect(x, y, x2, y2, painter);
                                }
                            }
                        }
                    }
                }
            }
        }
        return bmp;
    }

    /**
     * Static, so it is shared by every instance; each constructor call replaces it.
     */
    public static PackageManager packageManager=null;
    // Text view used for rendering:
    public EllipsizingTextView textView=null;
    // Text container;
    public RelativeLayout container=null;

    /**
     * Written by renderText and measureText2 and read by drawTextLayer, so their values persist
     * from one call to the next.
     */
    private int baseTextSize=0;
    private int width=0;
    private int textColor=0;
    private int backgroundColor=0;
    private int height=0;
    private float lineSpacingMultiplier=1;
    private float lineSpacingExtra=0;
    private int lineCount=0;
    private int gravity=0;
    private int padding=0;
    private float letterSpacing=0;
    private boolean ellipsizing=true;

    private final ActivityTracker host;
    /**
     * Passed to every BitmapFactory decode in this class.
     */
    public final BitmapFactory.Options decodeOptions=new BitmapFactory.Options();

    public WidgetRenderer(ActivityTracker host)
    {
        this.host=host;
        // Sets the static packageManager used by the icon methods.
        packageManager=host.context.getPackageManager();
        container=new RelativeLayout(host.context);
        textView=new EllipsizingTextView(host.context);
        // The text view is drawn through the container, so the container's background and layout
        // frame the text.
        container.addView(textView);
    }

    /**
     * Caches the last font loaded; a failed load resets fontName to an empty string so the next
     * call tries again.
     */
    private String fontName="";
    private Typeface typeface=null;

    /**
     * params holds, in order: width, height, target line height in pixels, text color, background
     * color, line count (0 to compute), gravity bits, padding, letter spacing in thousandths, and
     * an ellipsize flag equal to 1. styles[0], if present, is the Typeface style.
     */
    public Bitmap renderText(String text, int[] styles, int[] params, float lineSpacingMultiplier, float lineSpacingExtra, String fontName) throws Throwable
    {
        if(textView==null)return null;

        int style=0;
        if(styles.length>0)style=styles[0];

        if(fontName.length()>0)
        {
            if(this.fontName.equals(fontName)==false)
            {
	            this.typeface=TypefaceCache.load(host.context, fontName);
	            // The name is stored only after a successful load, so an unknown font is retried
	            // instead of being cached as missing.
	            if(this.typeface!=null)this.fontName=fontName; else this.fontName="";
            }
            if(this.typeface!=null)
                textView.setTypeface(this.typeface,style);
            else
                textView.setTypeface(Typeface.DEFAULT,style);
        } else textView.setTypeface(Typeface.DEFAULT,style);

        width=params[0];
        height=params[1];
        baseTextSize=params[2];
        textColor=params[3];
        backgroundColor=params[4];
        lineCount=params[5];
        gravity=params[6];
        padding=params[7];
        letterSpacing=params[8]/1000f;
        ellipsizing=params[9]==1;
        this.lineSpacingMultiplier=lineSpacingMultiplier;
        this.lineSpacingExtra=lineSpacingExtra;

        Bitmap result=null;
        boolean textApplied=false;

        if(container!=null)
        {
            if(textView!=null)
            {
                // Put the text into the container
                textView.setPadding(0, 0, 0, 0);

                textView.setWidth(width);
                textView.setTextColor(this.textColor);
                textView.setBackgroundColor(this.backgroundColor);

                // Line spacing is set before the line height is measured, since getLineHeight
                // includes it.
                textView.setLineSpacing(this.lineSpacingExtra, this.lineSpacingMultiplier);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);

                // Find the correct scaling ratio:
                float factor=((float) baseTextSize)/textView.getLineHeight();

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36*factor);
                if(lineCount == 0)
                {
                    // Number of lines the text needs, rounded up
                    lineCount=(int)((textView.getPaint().measureText(text)+(width-padding*2)-1)/(width-padding*2));
                }
                textView.setLines(lineCount);
                textView.setMaxLines(lineCount);

                // Stores the stretch on the view and marks it for relayout; the spacing itself is
                // applied in onDraw.
                textView.setLetterSpacing(letterSpacing);
                textView.setEllipsizing(ellipsizing);
                textView.setText(text);

                textApplied=true;
            }

            if(textApplied)
                result=drawTextLayer();
        }
        return result;
    }

    /**
     * ALPHA_8 keeps only coverage, so the color setters affect the drawn result only through their
     * alpha. Returns null if the bitmap cannot be created.
     */
    private Bitmap drawTextLayer()
    {
        Bitmap result=null;
        try
        {
            result=Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        } catch(Exception ex)
        {
            // Creation failed: leave the result null
            result=null;
        }
        if(result!=null)
        {
            // Create the image canvas
            Canvas resultCanvas=new Canvas(result);
            // Lays out the container at full size before the text view gets its own frame inside
            // it.
            container.layout(0, 0, width, height);
            if(lineCount>0)
            {
                // Vertical space left over by the text lines
                int lh=textView.getLineHeight();
                // Vertical space left over by the lines. Example: height 100, line height 30 and 2
                // lines give paddingY=40; centered text spans 20 to 84, since textHeight is
                // 30*2.15=64.
                int paddingY=height-(lineCount*lh);
                int textHeight=(int) (lh*(lineCount+0.15f));

                // The low two gravity bits pick the vertical position: 3 centers, 2 aligns to the
                // bottom, and anything else to the top.
                if((gravity&3)==3)
                    textView.layout(padding, paddingY/2, width-padding, (paddingY/2)+textHeight);
                else if((gravity&3)==2)
                    textView.layout(padding, paddingY, width-padding, paddingY+textHeight);
                else
                    textView.layout(padding, 0, width-padding, textHeight);

                // Bits 2 and 3 pick horizontal alignment: 4 is left with a 2-pixel left padding, 8
                // is right, and anything else is centered.
                if((gravity&0xc)==4)
                {
                    textView.setPadding(2, 0, 0, 0);
                    textView.setGravity(Gravity.TOP|Gravity.LEFT);
                }
                else if((gravity&0xc)==8)
                    textView.setGravity(Gravity.TOP|Gravity.RIGHT);
                else
                    textView.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            }
            else
            {
                // With no line count, the text view fills the whole height between the side
                // paddings.
                textView.layout(padding, 0, width-padding, height);
            }

            container.setBackgroundColor(backgroundColor);
            container.draw(resultCanvas);
        }
        return result;
    }

    /**
     * Only Exception from createBitmap is caught, so an invalid size yields null, while an Error
     * still propagates.
     */
    private static Bitmap drawDrawableInBounds(Drawable drawable, int imgW, int imgH, int midLeft, int midTop, int midRight, int midBtm)
    {
        Bitmap bmp=null;
        Canvas canvas;
        try
        {
            bmp=Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
        } catch(Exception ex)
        {
            bmp=null;
        }
        if(bmp!=null)
        {
            // Create a canvas over this image:
            canvas=new Canvas(bmp);

            // Set the drawable's bounds
            drawable.setBounds(midLeft, midTop, midRight, midBtm);
            drawable.draw(canvas);
        }
        return bmp;
    }

    /**
     * Runs the same font, size and spacing setup as renderText but reads neither params[0] nor the
     * computed line count. textView.setWidth uses the width field as last set by renderText.
     * Returns the text width plus both paddings plus 4.
     */
    public int measureText2(String text, int[] styles, int[] params, float lineSpacingMultiplier, float lineSpacingExtra, String fontName) throws Throwable
    {
        if(textView==null)return 0;

        int style=0;
        if(styles.length>0)style=styles[0];

        if(fontName.length()>0)
        {
            if(this.fontName.equals(fontName)==false)
            {
	            this.typeface=TypefaceCache.load(host.context, fontName);
	            if(this.typeface!=null)this.fontName=fontName; else this.fontName="";
            }
            if(this.typeface!=null)
                textView.setTypeface(this.typeface,style);
            else
                textView.setTypeface(Typeface.DEFAULT,style);
        } else textView.setTypeface(Typeface.DEFAULT,style);

        height=params[1];
        baseTextSize=params[2];
        textColor=params[3];
        backgroundColor=params[4];
        lineCount=params[5];
        gravity=params[6];
        padding=params[7];
        letterSpacing=params[8]/1000f;
        ellipsizing=params[9]==1;
        this.lineSpacingMultiplier=lineSpacingMultiplier;
        this.lineSpacingExtra=lineSpacingExtra;

        int result=0;

        if(container!=null)
        {
            textView.setWidth(width);
            textView.setTextColor(this.textColor);
            textView.setBackgroundColor(this.backgroundColor);

            textView.setLineSpacing(this.lineSpacingExtra, this.lineSpacingMultiplier);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);

            // Find the correct scaling ratio:
            float factor=((float) baseTextSize)/textView.getLineHeight();

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36*factor);

            textView.setLetterSpacing(letterSpacing);
            textView.setEllipsizing(ellipsizing);

            // Text bounds:
            float spwidth=0;
            // Without stretch, the plain paint width is used.
            if(textView.stretch==0)
            {
                spwidth=textView.getPaint().measureText(text);
            }
            else
            {
                SpannableStringBuilder spaced=textView.applyLetterSpacing(text);
                for(int i=0; i<spaced.length(); i++)
                {
                    // applyLetterSpacing puts an inserted space at every odd index, so those
                    // widths are scaled to match the ScaleXSpan. Example: "ab" with stretch 0.5
                    // measures a + 0.5*space + b.
                    float charWidth=textView.getPaint().measureText(spaced, i, i+1);
                    // Odd positions hold the scaled spacing characters
                    if((i&1)==1)
                        charWidth*=textView.stretch;
                    spwidth+=charWidth;
                }
            }
            // Convert to integer bounds:
            result=(int) spwidth+padding*2+4;

            // Left-aligned text gets 2 extra pixels of padding
            if((gravity&0xc)==4)
                result+=2;
        }
        return result;
    }

    /**
     * Does its own ellipsizing and letter spacing when drawn. fullText keeps the caller's text,
     * and any setter that changes lines, spacing or text sets needsLayout so the next onDraw
     * rebuilds the displayed text from fullText.
     */
    public final class EllipsizingTextView extends TextView
    {
        private boolean settingText;
        private CharSequence fullText;
        private boolean needsLayout;
        private boolean ellipsized;
        private final ArrayList listeners = new ArrayList();
        private int maxLines = -1;
        private float lineSpacingMult = 1.0f;
        private float lineSpacingAdd = 0.0f;
        float stretch=0;
        private boolean ellipsizeEnabled=true;

        public EllipsizingTextView(Context context)
        {
            super(context);
        }

        @Override
        public final void setMaxLines(int maxlines)
        {
            super.setMaxLines(maxlines);
            maxLines=maxlines;
            // A maxLines of -1 means no limit, and onDraw then skips truncation.
            needsLayout=true;
        }

        @Override
        public final void setLineSpacing(float add, float mult)
        {
            // Kept locally because buildLayout must measure with the same spacing the view uses.
            lineSpacingAdd=add;
            lineSpacingMult=mult;
            super.setLineSpacing(add, mult);
        }

        @Override
        protected final void onTextChanged(CharSequence text, int start, int before, int after)
        {
            super.onTextChanged(text, start, before, after);
            // settingText is true only while onDraw writes the processed text, so fullText always
            // holds the unprocessed version.
            if(!settingText)
            {
                fullText=text;
                needsLayout=true;
            }
        }

        @Override
        protected final void onDraw(Canvas canvas)
        {
            if(needsLayout)
            {
                // Built-in ellipsizing is off; it is done by hand below
                super.setEllipsize(null);

                SpannableStringBuilder builder=applyLetterSpacing(fullText);

                invalidate();
                int availableLines=maxLines;
                boolean nowEllipsized=false;
                if((availableLines!=-1)&&(ellipsizeEnabled))
                {
                    // Get the text layout
                    Layout layout=buildLayout(builder);

                    // Erase text until it fits in the set number of lines, then append "..."
                    if(layout.getLineCount()>availableLines)
                    {
                        // Keeps text through the end of line index availableLines, one line past
                        // the limit, so the loop below only has to trim the tail.
                        builder.delete(layout.getLineEnd(availableLines), builder.length());
                        // Each pass rebuilds the layout with "..." appended and drops one trailing
                        // character until the text plus the ellipsis fits in availableLines, or
                        // until no character is left, as a layout always has at least one line.
                        while((builder.length()>0)&&buildLayout(new SpannableStringBuilder(builder).append("...")).getLineCount()>availableLines)
                        {
                            try
                            {
                                builder.delete(builder.length()-1, builder.length());
                            }
                            catch(Exception ex)
                            { }
                        }
                        builder.append("...");
                        nowEllipsized=true;
                    }
                }

                // The text is replaced only when it changed, which avoids a needless setText and
                // its text change callback on every draw.
                if(!builder.equals(getText()))
                {
                    settingText=true;
                    try
                    {
                        super.setText(builder, BufferType.SPANNABLE);
                    }
                    finally
                    {
                        settingText=false;
                    }
                }

                needsLayout=false;
                if(nowEllipsized!=ellipsized)
                {
                    ellipsized=nowEllipsized;
                    for(Object listener : listeners)
                    { }
                }
            }
            super.onDraw(canvas);
        }

        /**
         * With a nonzero stretch, each character except the last is followed by a no-break space,
         * and no-break spaces already in the source are dropped. Every inserted space therefore
         * lands at an odd index. Example: "ab c" becomes a,␣,b,␣,space,␣,c, with indices 1, 3 and
         * 5 scaled.
         */
        final SpannableStringBuilder applyLetterSpacing(CharSequence srcStr)
        {
            SpannableStringBuilder r=new SpannableStringBuilder();
            if(stretch!=0)
            {
                // Put a non-breaking space after each character:
                StringBuilder sb=new StringBuilder();
                for(int i=0; i<srcStr.length(); i++)
                {
                    char charAt=srcStr.charAt(i);
                    if(charAt!='\u00a0')
                    {
                        sb.append(charAt);
                        if(i+1<srcStr.length())
                        {
                            sb.append('\u00a0');
                        }
                    }
                }
                // Produce the string:
                String str=sb.toString();
                r.append(str);
                // Scale the spaces by the letter spacing:
                if(str.length()>1)
                {
                    for(int i=1; i<str.length(); i+=2)
                    {
                        r.setSpan(new ScaleXSpan(stretch), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            else
            {
                r=new SpannableStringBuilder(srcStr);
            }
            return r;
        }

        private StaticLayout buildLayout(CharSequence text)
        {
            // Uses the view's current width, so the truncation is correct only after the view has
            // been laid out, as drawTextLayer does before drawing.
            return new StaticLayout(text, getPaint(), getWidth()-getPaddingLeft()-getPaddingRight(), StaticLayout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingAdd, false);
        }

        /**
         * Ignores every call, so only the manual truncation in onDraw ever shortens text.
         */
        @Override
        public final void setEllipsize(TextUtils.TruncateAt where)
        {

        }

        @Override
        public final float getLetterSpacing()
        {
            return stretch;
        }

        /**
         * Does not call super, so the platform spacing is never set; the spacing exists only as
         * the ScaleXSpan widths added by applyLetterSpacing, and 0 turns it off.
         */
        @Override
        public final void setLetterSpacing(float stretch)
        {
            this.stretch=stretch;
            needsLayout=true;
        }

        /**
         * When disabled, onDraw still applies spacing but shows every line that the text needs.
         */
        public final void setEllipsizing(boolean enable)
        {
            ellipsizeEnabled=enable;
            needsLayout=true;
        }
    }
}
