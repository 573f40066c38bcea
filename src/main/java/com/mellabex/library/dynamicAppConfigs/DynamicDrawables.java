/*
 * Builds Android drawables in code from colours supplied by DynamicColors and the app
 * configuration, instead of from XML. Most button getters build two LayerDrawables, a resting look
 * and a pressed or selected look, and join them with createButton or createSelectableButton into a
 * StateListDrawable. createDrawable and the nested UbiShapeDrawable, which paints a fill pass and
 * then an outline pass of one shape, supply most of the layers. Tab, address bar and chat
 * backgrounds stack shapes and inset the upper layer so that part of the lower layer shows as an
 * underline, ring or margin. Drawables are built anew on each call, so colours are fixed when a
 * getter runs. The text-bitmap helpers and getActionBarDrawable read MellabexLib.app, which must
 * already be set.
 */
package com.mellabex.library.dynamicAppConfigs;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.StateSet;
import android.view.Gravity;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.IconFontUtils;
import com.mellabex.library.viewsutils.UIUtils;

/**
 * All members are static and the class keeps no state, so getters can be called in any order.
 */
public class DynamicDrawables {

	/**
	 * Corner radii are 10 raw pixels on each corner and are not passed through dipToPixels. The
	 * null inner rectangle makes RoundRectShape solid, so the third argument is ignored.
	 */
	private static LayerDrawable createDrawable(Resources resource, int background, int stroke){
		//rounded rectangle filled with the background colour, with a stroked border layer on top
		float[] OR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};

		// Fill and stroke are both the background colour, and a stroke width of 0 gives a 1-pixel
		// hairline. This layer therefore appears as one solid rounded rectangle.
		ShapeDrawable shapeDrawable0 = new UbiShapeDrawable(new RoundRectShape(OR, null, OR), background, background, 0);

		ShapeDrawable shapeDrawable1 = new UbiShapeDrawable(new RoundRectShape(OR, null, OR), android.R.color.transparent, stroke, UIUtils.dipToPixels(resource,1));
		// getPaint() is the same Paint object that UbiShapeDrawable uses for its fill pass, so the
		// lines below turn that pass into a second stroke. The fill colour given to the
		// constructor is overwritten, and the layer draws only a border in the stroke colour.
		Paint paint = shapeDrawable1.getPaint();

		paint.setColor(stroke);
		paint.setStrokeWidth(UIUtils.dipToPixels(resource,1));
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);

		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		// Layer 1 is drawn over layer 0, and the LayerDrawable stretches both to its own bounds.
		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;

	}
	
	/**
	 * Shows selectedDrawable while pressed and unSelectedDrawable otherwise. StateListDrawable
	 * uses the first added entry whose states match, and WILD_CARD matches every state, so it has
	 * to stay last or the pressed entry would never be reached.
	 */
	private static StateListDrawable createButton(LayerDrawable unSelectedDrawable, LayerDrawable selectedDrawable){
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
		drawable.addState(StateSet.WILD_CARD, unSelectedDrawable);

		return drawable;
	}

	/**
	 * Works like createButton but is keyed on state_selected, so the second look follows the
	 * view's selected flag. Pressing alone leaves the resting look in place.
	 */
	private static StateListDrawable createSelectableButton(LayerDrawable unSelectedDrawable, LayerDrawable selectedDrawable){
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
		drawable.addState(StateSet.WILD_CARD, unSelectedDrawable);
		 
		return drawable;
	}

	/**
	 * Resting and pressed layers are both built by createDrawable and share the standard stroke
	 * colour. Only the fill colour changes with the state.
	 */
	public static Drawable getButtonStandard(Resources resource){
		LayerDrawable normal = getButtonStandardNormal(resource);
		LayerDrawable pressed = getButtonStandardPressed(resource);

		StateListDrawable btn = createButton(normal, pressed);

		return btn;
	}
	
	/**
	 * Differs from getButtonStandard only in the resting fill colour. The pressed layer is the
	 * same.
	 */
	public static Drawable getButtonStandardWhite(Resources resource){
		LayerDrawable normal = getButtonStandardNormalWhite(resource);
		LayerDrawable pressed = getButtonStandardPressed(resource);

		StateListDrawable btn = createButton(normal, pressed);

		return btn;
	}

	
	public static LayerDrawable getButtonStandardNormal(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getStandardButtonBackgroundUnSelectedColor(), DynamicColors.getStandardButtonStrokeColor());

		return drawable;
	}
	
	public static LayerDrawable getButtonStandardNormalWhite(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getStandardButtonBackgroundUnSelectedColorWhite(), DynamicColors.getStandardButtonStrokeColor());

		return drawable;
	}

	public static LayerDrawable getButtonStandardPressed(Resources resource){

		LayerDrawable drawable = createDrawable(resource, DynamicColors.getStandardButtonBackgroundSelectedColor(), DynamicColors.getStandardButtonStrokeColor());

		return drawable;
	}


	/**
	 * Both states pass a transparent stroke, so action buttons show only their rounded fill with
	 * no visible border.
	 */
	public static Drawable getButtonAction(Resources resource){
		LayerDrawable normal = getButtonActionNormal(resource);
		LayerDrawable pressed = getButtonActionPressed(resource);

		StateListDrawable btn = createButton(normal, pressed);

		return btn;
	}

	public static LayerDrawable getButtonActionNormal(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getActionButtonBackgroundUnSelectedColor(), resource.getColor(R.color.transparent));

		return drawable;
	}

	public static LayerDrawable getButtonActionPressed(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getActionButtonBackgroundSelectedColor(), resource.getColor(R.color.transparent));

		return drawable;
	}


	/**
	 * Fill and border are both the screen background colour, which gives a borderless rounded
	 * panel.
	 */
	public static Drawable getProgressDialogTipBackground(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getScreenBackgroundColor(), DynamicColors.getScreenBackgroundColor());

		return drawable;
	}

	/**
	 * Bounds are a square of dipToPixels(40) and set the size when the drawable is drawn directly.
	 * Because padding is set, ShapeDrawable.getPadding reports dipToPixels(5) on every side, and a
	 * view that takes this drawable as its background picks up that padding.
	 */
	public static Drawable getColouredCircle(Resources resource){	
		OvalShape oval = new OvalShape();
		ShapeDrawable shapeDrawable = new ShapeDrawable(oval);

		int size = UIUtils.dipToPixels(resource,40);
		int padding = UIUtils.dipToPixels(resource,5);

		shapeDrawable.setBounds(0, 0, size, size);
		shapeDrawable.setPadding(padding, padding, padding, padding);

		shapeDrawable.getPaint().setColor(DynamicColors.getColouredItem());

		return shapeDrawable;
	}

	/**
	 * The coloured circle is layer 0 and the referral_people bitmap is layer 1 on top. The
	 * circle's bounds of dipToPixels(185) apply only until the LayerDrawable assigns bounds to its
	 * layers.
	 */
	public static Drawable getReferralsPeople(Resources resource){	
		OvalShape oval = new OvalShape();
		ShapeDrawable shapeDrawable = new ShapeDrawable(oval);

		int size = UIUtils.dipToPixels(resource,185);

		shapeDrawable.setBounds(0, 0, size, size);
		shapeDrawable.getPaint().setColor(DynamicColors.getColouredItem());

		// The resource is decoded into a new bitmap on every call and nothing is cached.
		Bitmap bm = BitmapFactory.decodeResource(resource,R.drawable.referral_people);
		Drawable icon = new BitmapDrawable(bm);


		Drawable[] layers = new Drawable[2];

		layers[0] = shapeDrawable;
		layers[1] = icon;


		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;

	}

	/**
	 * The underline comes from stacking. Layer 0 fills the whole tab in colored_item, and layer 1
	 * covers it in the navigation bar colour except for a bottom inset of shrinkWidth.
	 */
	public static Drawable getTabBackgroundNormal(Resources resource){

		ShapeDrawable bottomline = new ShapeDrawable(new RectShape());
		bottomline.getPaint().setColor(DynamicColors.getColor(resource,R.color.colored_item));
		bottomline.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resource,1)) );


		ShapeDrawable background = new ShapeDrawable(new RectShape());
		background.getPaint().setColor(DynamicColors.getNavigationBarBackgroundColor());

		int shrinkWidth = UIUtils.dipToPixels(resource,2);


		Drawable[] layers = new Drawable[2];
		layers[0] = bottomline;
		layers[1] = background;


		// Index 1 is the background layer. Insetting only its bottom exposes that many pixels of
		// layer 0 as a strip; if shrinkWidth is 6, the bottom 6 pixel rows show colored_item.
		LayerDrawable layersList = new LayerDrawable(layers);

		//inset left top right bottom
		layersList.setLayerInset(1, 0, 0, 0, shrinkWidth);

		return layersList;
	}

	/**
	 * Uses the same stack as the normal tab. The covering layer uses the action button colour, and
	 * the strip comes from dipToPixels(8) instead of 2, so the underline is thicker.
	 */
	public static Drawable getTabBackgroundPressed(Resources resource){

		ShapeDrawable bottomline = new ShapeDrawable(new RectShape());
		bottomline.getPaint().setColor(DynamicColors.getColor(resource,R.color.colored_item));
		bottomline.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resource,1)) );


		ShapeDrawable background = new ShapeDrawable(new RectShape());
		background.getPaint().setColor(DynamicColors.getActionButtonBackgroundUnSelectedColor());

		int shrinkWidth = UIUtils.dipToPixels(resource,8);


		Drawable[] layers = new Drawable[2];
		layers[0] = bottomline;
		layers[1] = background;


		LayerDrawable layersList = new LayerDrawable(layers);

		//inset left top right bottom
		layersList.setLayerInset(1, 0, 0, 0, shrinkWidth);

		return layersList;

	}

	/**
	 * Keeps the normal tab's navigation bar colour but uses the thicker dipToPixels(8) strip of
	 * the pressed tab.
	 */
	public static Drawable getTabBackgroundSelected(Resources resource){

		ShapeDrawable bottomline = new ShapeDrawable(new RectShape());
		bottomline.getPaint().setColor(DynamicColors.getColor(resource,R.color.colored_item));
		bottomline.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resource,1)) );


		ShapeDrawable background = new ShapeDrawable(new RectShape());
		background.getPaint().setColor(DynamicColors.getNavigationBarBackgroundColor());

		int shrinkWidth = UIUtils.dipToPixels(resource,8);


		Drawable[] layers = new Drawable[2];
		layers[0] = bottomline;
		layers[1] = background;


		LayerDrawable layersList = new LayerDrawable(layers);

		//inset left top right bottom
		layersList.setLayerInset(1, 0, 0, 0, shrinkWidth);

		return layersList;
	}

	/**
	 * Selected is added before pressed, so a tab that is both selected and pressed shows the
	 * selected look. The normal tab is the WILD_CARD fallback and is added last.
	 */
	public static Drawable getTabBackground(Resources resource){

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_selected}, getTabBackgroundSelected(resource));
		drawable.addState(new int[]{android.R.attr.state_pressed}, getTabBackgroundPressed(resource));
		drawable.addState(StateSet.WILD_CARD, getTabBackgroundNormal(resource));

		return drawable;
	}


	/**
	 * Builds three layers: a white base, a white box with a dipToPixels(2) border in the selected
	 * border colour at full size, and the same box inset on every side. The inset box draws a
	 * second border ring inside the first.
	 */
	public static Drawable getAddressbarBoxWhiteBlueBorder(Resources resource){


		ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
		shapeDrawable.getPaint().setColor(resource.getColor(R.color.white));
		shapeDrawable.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resource,4)));

		UbiShapeDrawable shapeDrawable1 = new UbiShapeDrawable(new RectShape(), 
				resource.getColor(R.color.white), 
				DynamicColors.getAddressBarBorderSelected(),
				UIUtils.dipToPixels(resource, 2));

		UbiShapeDrawable shapeDrawable2 = new UbiShapeDrawable(new RectShape(), 
				resource.getColor(R.color.white), 
				DynamicColors.getAddressBarBorderSelected(),
				UIUtils.dipToPixels(resource, 2));

		int shrinkWidth = UIUtils.dipToPixels(resource,2);


		Drawable[] layers = new Drawable[3];
		layers[0] = shapeDrawable;
		layers[1] = shapeDrawable1;
		layers[2] = shapeDrawable2;


		// Only layer 2 is inset. Layers 0 and 1 both cover the full bounds.
		LayerDrawable layersList = new LayerDrawable(layers);

		//inset left top right bottom
		layersList.setLayerInset(2, shrinkWidth, shrinkWidth, shrinkWidth, shrinkWidth);

		return layersList;
	}

	/**
	 * A white base carries a layer whose fill is transparent, so only that layer's stroke adds
	 * colour and forms the unselected border outline. Neither layer is inset.
	 */
	public static Drawable getBoxWhiteGreyBorder(Resources resource){

		ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
		shapeDrawable.getPaint().setColor(resource.getColor(R.color.white));
		shapeDrawable.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resource,4)));
		
		UbiShapeDrawable shapeDrawable1 = new UbiShapeDrawable(new RectShape(), 
				resource.getColor(R.color.transparent), 
				DynamicColors.getAddressBarBorderUnSelected(),
				UIUtils.dipToPixels(resource, 2));


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable;
		layers[1] = shapeDrawable1;


		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}

	/**
	 * Left segment of a set of toggles. A fill layer and a mediumgray outline layer are both
	 * rounded only on their left corners.
	 */
	public static LayerDrawable getButtonToggleLeftNormal(Resources resource){

		PaintDrawable shapeDrawable0 = new PaintDrawable(DynamicColors.getStandardButtonBackgroundUnSelectedColor());
		shapeDrawable0.setShape(new RectShape());

		float radius = UIUtils.dipToPixels(resource, 6);

		shapeDrawable0.setCornerRadius(radius);
		// setCornerRadii replaces the RectShape set above with a RoundRectShape and overrides the
		// uniform radius from setCornerRadius. The eight values are x,y pairs for top-left,
		// top-right, bottom-right and bottom-left, so {r,r,0,0,0,0,r,r} rounds only top-left and
		// bottom-left.
		shapeDrawable0.setCornerRadii(new float[]{radius,radius,0,0,0,0,radius,radius});

		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());
		// The colour given to the PaintDrawable constructor is replaced here. STROKE style makes
		// this layer draw only the outline, with width dipToPixels(2).
		shapeDrawable1.getPaint().setColor(resource.getColor(R.color.mediumgray));
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);
		shapeDrawable1.setCornerRadius(radius);
		shapeDrawable1.setCornerRadii(new float[]{radius,radius,0,0,0,0,radius,radius});

		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;

	}

	/**
	 * Has the same outline and corner layout as the normal left segment. Only the fill colour
	 * changes, to the payment selected colour.
	 */
	public static LayerDrawable getButtonToggleLeftPressed(Resources resource){
		PaintDrawable shapeDrawable0 = new PaintDrawable(DynamicColors.getPaymentButtonSelected());
		shapeDrawable0.setShape(new RectShape());
		float radius = UIUtils.dipToPixels(resource, 6);

		shapeDrawable0.setCornerRadius(radius);
		shapeDrawable0.setCornerRadii(new float[]{radius,radius,0,0,0,0,radius,radius});

		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());
		shapeDrawable1.setCornerRadius(radius);
		shapeDrawable1.setCornerRadii(new float[]{radius,radius,0,0,0,0,radius,radius});


		shapeDrawable1.getPaint().setColor(resource.getColor(R.color.mediumgray));
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);



		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;

	}

	/**
	 * Switches on press through createButton. getPaymentButtonLeftBackground uses these same two
	 * layers but switches on selection.
	 */
	public static Drawable getButtonToggleLeft(Resources resource){

		LayerDrawable normal = getButtonToggleLeftNormal(resource);

		LayerDrawable pressed = getButtonToggleLeftPressed(resource);

		StateListDrawable btn = createButton(normal, pressed);

		return btn;
	}

	/**
	 * Right segment. {0,0,r,r,r,r,0,0} rounds only top-right and bottom-right, mirroring the left
	 * segment.
	 */
	public static LayerDrawable getButtonToggleRightNormal(Resources resource){
		PaintDrawable shapeDrawable0 = new PaintDrawable(DynamicColors.getStandardButtonBackgroundUnSelectedColor());
		shapeDrawable0.setShape(new RectShape());

		float radius = UIUtils.dipToPixels(resource, 6);

		shapeDrawable0.setCornerRadius(radius);
		shapeDrawable0.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});

		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());
		shapeDrawable1.setCornerRadius(radius);
		shapeDrawable1.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});


		shapeDrawable1.getPaint().setColor(resource.getColor(R.color.mediumgray));
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}

	/**
	 * Has the same right-side corners and outline as getButtonToggleRightNormal, with the payment
	 * selected fill.
	 */
	public static LayerDrawable getButtonToggleRightPressed(Resources resource){
		PaintDrawable shapeDrawable0 = new PaintDrawable(DynamicColors.getPaymentButtonSelected());
		shapeDrawable0.setShape(new RectShape());

		float radius = UIUtils.dipToPixels(resource, 6);

		shapeDrawable0.setCornerRadius(radius);
		shapeDrawable0.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});

		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());
		shapeDrawable1.setCornerRadius(radius);
		shapeDrawable1.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});

		
		shapeDrawable1.getPaint().setColor(resource.getColor(R.color.mediumgray));
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}

	public static Drawable getButtonToggleRight(Resources resource){
		LayerDrawable normal = getButtonToggleRightNormal(resource);
		LayerDrawable pressed = getButtonToggleRightPressed(resource);

		StateListDrawable btn = createButton(normal, pressed);

		return btn;
	}

	/**
	 * Standalone toggle. setCornerRadius is never followed by setCornerRadii here, so all four
	 * corners of both layers get the same radius.
	 */
	public static LayerDrawable getButtonToggleNormal(Resources resource){
		PaintDrawable shapeDrawable0 = new PaintDrawable(DynamicColors.getStandardButtonBackgroundUnSelectedColor());
		shapeDrawable0.setShape(new RectShape());
		float radius = UIUtils.dipToPixels(resource, 6);

		shapeDrawable0.setCornerRadius(radius);

		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());
		shapeDrawable1.setCornerRadius(radius);

		shapeDrawable1.getPaint().setColor(resource.getColor(R.color.mediumgray));
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}

	/**
	 * Matches getButtonToggleNormal in shape and outline; only the fill uses the payment selected
	 * colour.
	 */
	public static LayerDrawable getButtonTogglePressed(Resources resource){
		PaintDrawable shapeDrawable0 = new PaintDrawable(DynamicColors.getPaymentButtonSelected());
		shapeDrawable0.setShape(new RectShape());
		float radius = UIUtils.dipToPixels(resource, 6);

		shapeDrawable0.setCornerRadius(radius);

		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());
		shapeDrawable1.setCornerRadius(radius);

		
		shapeDrawable1.getPaint().setColor(resource.getColor(R.color.mediumgray));
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}

	public static Drawable getButtonToggle(Resources resource){
		LayerDrawable normal = getButtonToggleNormal(resource);

		LayerDrawable pressed = getButtonTogglePressed(resource);

		StateListDrawable btn = createButton(normal, pressed);

		return btn;
	}
	
	/**
	 * No corner radius is set, so both layers stay square rectangles and the middle segment can
	 * sit flush between the left and right segments.
	 */
	public static LayerDrawable getButtonToggleMiddleNormal(Resources resource){
		PaintDrawable shapeDrawable0 = new PaintDrawable(DynamicColors.getStandardButtonBackgroundUnSelectedColor());
		shapeDrawable0.setShape(new RectShape());


		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());

		shapeDrawable1.getPaint().setColor(resource.getColor(R.color.mediumgray));
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}

	/**
	 * Same square layers as the normal middle segment, filled with the payment selected colour.
	 */
	public static LayerDrawable getButtonToggleMiddlePressed(Resources resource){
		PaintDrawable shapeDrawable0 = new PaintDrawable(DynamicColors.getPaymentButtonSelected());
		shapeDrawable0.setShape(new RectShape());


		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());

		shapeDrawable1.getPaint().setColor(resource.getColor(R.color.mediumgray));
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}

	/**
	 * Unlike the left, right and standalone toggles, the middle toggle uses
	 * createSelectableButton. It changes look only when the view is selected, not while it is
	 * pressed.
	 */
	public static Drawable getButtonToggleMiddle(Resources resource){
		LayerDrawable normal = getButtonToggleMiddleNormal(resource);

		LayerDrawable pressed = getButtonToggleMiddlePressed(resource);

		StateListDrawable btn = createSelectableButton(normal, pressed);

		return btn;
	}


	/**
	 * The payment backgrounds reuse the toggle layers but are keyed on state_selected, so the
	 * highlighted look stays for as long as the view remains selected.
	 */
	public static Drawable getPaymentButtonLeftBackground(Resources resource){

		LayerDrawable normal = getButtonToggleLeftNormal(resource);

		LayerDrawable pressed = getButtonToggleLeftPressed(resource);

		StateListDrawable btn = createSelectableButton(normal, pressed);

		return btn;

	}

	/**
	 * Selection-keyed background built from the same square middle-segment layers as
	 * getButtonToggleMiddle.
	 */
	public static Drawable getPaymentButtonMiddleBackground(Resources resource){

		LayerDrawable normal = getButtonToggleMiddleNormal(resource);

		LayerDrawable pressed = getButtonToggleMiddlePressed(resource);

		StateListDrawable btn = createSelectableButton(normal, pressed);

		return btn;

	}

	/**
	 * Selection-keyed counterpart of getButtonToggleRight, using the same layers.
	 */
	public static Drawable getPaymentButtonRightBackground(Resources resource){

		LayerDrawable normal = getButtonToggleRightNormal(resource);

		LayerDrawable pressed = getButtonToggleRightPressed(resource);

		StateListDrawable btn = createSelectableButton(normal, pressed);

		return btn;
	}
	
	/**
	 * Selection-keyed counterpart of getButtonToggle, with all four corners rounded.
	 */
	public static Drawable getPaymentButtonSingleBackground(Resources resource){

		LayerDrawable normal = getButtonToggleNormal(resource);

		LayerDrawable pressed = getButtonTogglePressed(resource);

		StateListDrawable btn = createSelectableButton(normal, pressed);

		return btn;
		
	}

	
	/**
	 * Produces the same colours and structure as getButtonStandard, but from its own normal and
	 * pressed builders.
	 */
	public static Drawable getButtonHomeScreen(Resources resource){
		LayerDrawable normal = getButtonHomeScreenNormal(resource);
		LayerDrawable pressed = getButtonHomeScreenPressed(resource);

		StateListDrawable btn = createButton(normal, pressed);

		return btn;
	}

	/**
	 * Same arguments as getButtonStandardNormal.
	 */
	public static LayerDrawable getButtonHomeScreenNormal(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getStandardButtonBackgroundUnSelectedColor(), DynamicColors.getStandardButtonStrokeColor());
		return drawable;
	}

	/**
	 * Same arguments as getButtonStandardPressed.
	 */
	public static LayerDrawable getButtonHomeScreenPressed(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getStandardButtonBackgroundSelectedColor(), DynamicColors.getStandardButtonStrokeColor());
		return drawable;
	}

	
	/**
	 * A single drawable instance serves the pressed, selected and focused entries. Fill and stroke
	 * share the selector colour, and the stroke width of 0 draws a hairline in that same colour.
	 */
	public static Drawable getListSelectorShape(Resources resource){
		UbiShapeDrawable drawable = new UbiShapeDrawable(new RectShape(), 
				DynamicColors.getListSelectorColor(), 
				DynamicColors.getListSelectorColor(),
				0);
		
		StateListDrawable state = new StateListDrawable();
		state.addState(new int[]{android.R.attr.state_pressed}, drawable);
		state.addState(new int[]{android.R.attr.state_selected}, drawable);
		state.addState(new int[]{android.R.attr.state_focused}, drawable);
		
		// This entry is added last, so it applies only when none of the pressed, selected or
		// focused states is set.
		state.addState(StateSet.WILD_CARD, new ColorDrawable(resource.getColor(R.color.transparent)));

		return state;
	}
	
	/**
	 * InlinedApi is suppressed because Gravity.START is a constant from a newer API level that is
	 * inlined into the code.
	 */
	@SuppressLint("InlinedApi")
	public static ClipDrawable getHorizontalProgressBarDrawable(Resources resource){
		
		int newColor = DynamicColors.getActionButtonBackgroundUnSelectedColor();
		
		// Corner radii are 5 raw pixels. There is no inner rectangle, so the bar is solid.
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[]{5, 5, 5, 5, 5, 5, 5, 5}, null, null));
		pgDrawable.getPaint().setColor(newColor);
		// ClipDrawable draws a share of the bar that follows its level, from 0 (nothing shown) to
		// 10000 (whole bar), starting from the start edge. For example, level 2500 reveals the
		// first quarter of the width.
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

		return progress;
	}

	/**
	 * height serves as both the intrinsic height and the stroke width, in pixels. The intrinsic
	 * width is UIUtils.getScreenWidth(). The rectangle is stroked, not filled.
	 */
	public static Drawable createLine(int color, int height){
		ShapeDrawable sd = new ShapeDrawable(new RectShape());
		sd.setIntrinsicHeight(height);
		sd.setIntrinsicWidth(UIUtils.getScreenWidth());
		Paint fgPaintSel = sd.getPaint();
		fgPaintSel.setColor(color);
		fgPaintSel.setStyle(Style.STROKE);
		fgPaintSel.setStrokeWidth(height);
		
		return sd;
	}
	
	/**
	 * Builds a coloured circle with the referral_people bitmap on top, in the same way as
	 * getReferralsPeople but with circle bounds of dipToPixels(50).
	 */
	public static Drawable getRightArrowDrawable(Resources resource){
		OvalShape oval = new OvalShape();
		ShapeDrawable shapeDrawable = new ShapeDrawable(oval);

		int size = UIUtils.dipToPixels(resource,50);

		shapeDrawable.setBounds(0, 0, size, size);
		shapeDrawable.getPaint().setColor(DynamicColors.getColouredItem());
		
		Bitmap bm = BitmapFactory.decodeResource(resource,R.drawable.referral_people);
		Drawable icon = new BitmapDrawable(bm);

		Drawable[] layers = new Drawable[2];

		layers[0] = shapeDrawable;
		layers[1] = icon;
		
		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}
	
	/**
	 * ShapeDrawable that draws a filled pass and then an outlined pass of the same shape, so a
	 * single layer gives both a fill and a border.
	 */
	private static class UbiShapeDrawable extends ShapeDrawable {
	    /**
	     * This is the same object that getPaint() returns, so callers that change getPaint()
	     * change the fill pass, as createDrawable does.
	     */
	    Paint fillpaint;
	    /**
	     * Copied from the fill paint during construction. Later edits made through getPaint() do
	     * not reach it.
	     */
	    Paint strokepaint;

	    public UbiShapeDrawable(Shape s, int fillColor, int strokeColor, int strokeWidth) {
	        super(s);
	        fillpaint = this.getPaint();
	        strokepaint = new Paint(fillpaint);  // some properties are the same
	        strokepaint.setStyle(Paint.Style.STROKE);
	        // A width of 0 makes Paint draw a 1-pixel hairline, so instances built with width 0
	        // still outline the shape in strokeColor.
	        strokepaint.setStrokeWidth(strokeWidth);
	        strokepaint.setColor(strokeColor);
	        fillpaint.setColor(fillColor);
	    }

	    @Override
	    protected void onDraw(Shape shape, Canvas canvas, Paint fillpaint) {
	        // The fillpaint parameter hides the field; ShapeDrawable passes its own paint here,
	        // which is the same object. The stroke is drawn second so the border lies over the
	        // edge of the fill.
	        shape.draw(canvas, fillpaint);
	        shape.draw(canvas, strokepaint);
	    }
	}
	
	/**
	 * A BitmapDrawable returns its own backing bitmap, so drawing into the result also changes
	 * that drawable. Any other drawable is rendered into a new 50x50 pixel bitmap, whatever its
	 * intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	        bitmap = bitmapDrawable.getBitmap();
	    } else {
			//draw the drawable onto a new 50x50 bitmap
		    bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    // This changes the bounds of the drawable that was passed in. A caller that reuses it
		    // elsewhere has to set its bounds again.
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
	    }
	    return bitmap;
	}
	
	/**
	 * usingTextSize is in pixels and is also the bitmap height, so it must be above 0 or
	 * createBitmap throws. MellabexLib.app must already be set.
	 */
	public static BitmapDrawable getDrawableWith(String thisTextWrittenInIt, int usingTextSize){
	    	
	     // The text is drawn in gray with the icon font, and the bitmap width comes from
	     // measureText.
	     Paint p = new Paint();
	     Typeface tfn = IconFontUtils.getIconFontTypeface();
	     p.setTypeface(tfn);  
	     p.setStyle(Style.FILL);
         p.setColor(Color.GRAY);
	     p.setTextSize(usingTextSize);
	     float width = p.measureText(thisTextWrittenInIt);
	     
	     // A measured width of 50 or less is replaced by dipToPixels(50). For example, a glyph
	     // measuring 32 gets the converted width, while one measuring 80.7 keeps its width and
	     // becomes 80 after the int cast below.
	     if(width <= 50){
	    	 width = UIUtils.dipToPixels(MellabexLib.app.getResources(),50);
	     }
	     Bitmap bm = Bitmap.createBitmap((int)width, usingTextSize, Bitmap.Config.ARGB_8888);
	     Canvas canvas = new Canvas(bm);
	     // The baseline is placed on the bottom row of the bitmap, so glyphs grow upward from
	     // there. Any part of a glyph below the baseline falls outside the bitmap.
	     canvas.drawText(thisTextWrittenInIt, 0, bm.getHeight() , p);
	     
	     BitmapDrawable bmDrawable = new BitmapDrawable(bm);
	     
	     return bmDrawable;
	    }

	/**
	 * Same as getDrawableWith except that the text colour comes from
	 * DynamicColors.getColoredTextColor(). The same size rules apply, usingTextSize must be above
	 * 0, and MellabexLib.app must be set.
	 */
	public static BitmapDrawable getHighLightedDrawableWith(String thisTextWrittenInIt, int usingTextSize){
	    	
	     Paint p = new Paint();
	     Typeface tfn = IconFontUtils.getIconFontTypeface();
	     p.setTypeface(tfn);  
	     p.setStyle(Style.FILL);
         p.setColor(DynamicColors.getColoredTextColor());
	     p.setTextSize(usingTextSize);
	     float width = p.measureText(thisTextWrittenInIt);
	     
	     if(width <= 50){
	    	 width = UIUtils.dipToPixels(MellabexLib.app.getResources(),50);
	     }
	     Bitmap bm = Bitmap.createBitmap((int)width, usingTextSize, Bitmap.Config.ARGB_8888);
	     Canvas canvas = new Canvas(bm);
	     canvas.drawText(thisTextWrittenInIt, 0, bm.getHeight() , p);
	     
	     BitmapDrawable bmDrawable = new BitmapDrawable(bm);
	     
	     return bmDrawable;
	    }
	
	/**
	 * Shows the disabled button colour only while pressed and is transparent otherwise, so it
	 * gives touch feedback without a resting background.
	 */
	public static Drawable getButtonTransparent(Resources resource){
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(DynamicColors.getDisabledButtonColor()));
		drawable.addState(StateSet.WILD_CARD, new ColorDrawable(resource.getColor(R.color.transparent)));

		return drawable;		
	}
	
	/**
	 * Both layers start transparent. Only layer 1's paint is switched to a dipToPixels(2) stroke
	 * in the action button colour, so the result is a rounded outline with a clear interior.
	 */
	public static Drawable getBoxWhiteActionButtonBorder(Resources resource){

		PaintDrawable shapeDrawable0 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable0.setShape(new RectShape());
		float radius = UIUtils.dipToPixels(resource, 6);

		shapeDrawable0.setCornerRadius(radius);

		PaintDrawable shapeDrawable1 = new PaintDrawable(resource.getColor(R.color.transparent));
		shapeDrawable1.setShape(new RectShape());
		shapeDrawable1.setCornerRadius(radius);

		
		shapeDrawable1.getPaint().setColor(DynamicColors.getActionButtonBackgroundUnSelectedColor());
		shapeDrawable1.getPaint().setStrokeWidth(UIUtils.dipToPixels(resource,2));
		shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
		shapeDrawable1.getPaint().setAntiAlias(true);


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;

		LayerDrawable layersList = new LayerDrawable(layers);

		return layersList;
	}

	
	public static Drawable getActionBarDrawable(Resources resource){
		// actionBarSize is read from the app theme. If the theme lacks it, getDimension returns
		// the default 0 and the background has zero height. The TypedArray is recycled right after
		// reading, as obtainStyledAttributes requires.
		TypedArray styledAttributes = MellabexLib.app.getTheme().obtainStyledAttributes(
	            new int[] { android.R.attr.actionBarSize });
	          int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
	          styledAttributes.recycle();
	          int actionBarWidth = UIUtils.getScreenWidth();
	          
	          Logger.LOG("ACTIONBAR SIZE", actionBarWidth + "/"+ actionBarHeight);
	          
	          ShapeDrawable background = new ShapeDrawable(new RectShape());
	          // These bounds apply only until the LayerDrawable assigns bounds to its layers.
	          background.setBounds(0, 0, actionBarWidth, actionBarHeight);
	          background.getPaint().setColor(DynamicColors.getNavigationBarBackgroundColor());
	          
	          Drawable logo;
	          // The getDrawable overload that takes a Theme exists only from Lollipop on. Older
	          // versions use the call without a theme.
	          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	        	  logo = resource.getDrawable(R.drawable.actionbar_logo,MellabexLib.app.getTheme());
	          }
	          else{
	        	  logo = resource.getDrawable(R.drawable.actionbar_logo);
	          }

		Drawable[] layers = new Drawable[2];
		layers[0] = background;
		layers[1] = logo;

		// The logo is layer 1 and is drawn over the navigation bar coloured background.
		LayerDrawable layersList = new LayerDrawable(layers);
          
	    return layersList;
	}
	
	public static Drawable getAddressBarBackground(){
		// The colour comes from the app instance parameters under address_bar_background_color,
		// which needs MellabexLib.app to be set. Fill and stroke are the same colour, giving a
		// solid box with 10-pixel corners.
		int color = DynamicApplicationConfiguration.getInstance().getAppInstanceParams().getCssColour(MellabexLib.app, "address_bar_background_color");
		
		float[] OR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
		ShapeDrawable background = new UbiShapeDrawable(new RoundRectShape(OR, null, OR), color, color, 0);
		
		return background;
	}
	
	public static Drawable getVehicleSelectorUnselectedCircleBackground(Resources resource){
		return getCircleDrawable(resource, DynamicColors.getVehicleSelectorNormalCircleColor());
	}
	
	public static Drawable getVehicleSelectorSelectedCircleBackground(Resources resource){
		return getCircleDrawable(resource, DynamicColors.getVehicleSelectorSelectedCircleColor());	
	}
	
	/**
	 * Shared by both vehicle selector circles. It builds a circle with bounds of dipToPixels(40)
	 * and padding of dipToPixels(5) on each side, which getPadding reports to a host view.
	 */
	private static Drawable getCircleDrawable(Resources resource, int color){
		OvalShape oval = new OvalShape();
		ShapeDrawable shapeDrawable = new ShapeDrawable(oval);

		int size = UIUtils.dipToPixels(resource,40);
		int padding = UIUtils.dipToPixels(resource,5);

		shapeDrawable.setBounds(0, 0, size, size);
		shapeDrawable.setPadding(padding, padding, padding, padding);

		shapeDrawable.getPaint().setColor(color);

		return shapeDrawable;
	}
	
	/**
	 * Solid rounded rectangle with 10-pixel corners, filled and hairline-stroked in the passenger
	 * and luggage button colour.
	 */
	public static Drawable getPassengerLuggButtonBackgroundDrawable(){
		int color = DynamicColors.getPassLuggButtonBackgroundColor();
		
		float[] OR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
		ShapeDrawable background = new UbiShapeDrawable(new RoundRectShape(OR, null, OR), color, color, 0);
		
		return background;
	}
	
	/**
	 * Solid rounded rectangle in the navigation bar colour, built the same way as
	 * getPassengerLuggButtonBackgroundDrawable.
	 */
	public static Drawable getEditTextBackgroundDrawable(){
		int color = DynamicColors.getNavigationBarBackgroundColor();
		
		float[] OR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
		ShapeDrawable background = new UbiShapeDrawable(new RoundRectShape(OR, null, OR), color, color, 0);
		
		return background;
	}
	
	/**
	 * Selected and pressed use separate drawables of the same colour. Selected is added first, so
	 * it wins when both states are set, and the normal colour is the WILD_CARD fallback.
	 */
	public static Drawable getNewBookingPseudoTabBackground(){
		ShapeDrawable selectedBackground = new ShapeDrawable(new RectShape());
		selectedBackground.getPaint().setColor(DynamicColors.getBookingTabBckgroundSelected());
		
		ShapeDrawable pressedBackground = new ShapeDrawable(new RectShape());
		pressedBackground.getPaint().setColor(DynamicColors.getBookingTabBckgroundSelected());
		
		ShapeDrawable normalBackground = new ShapeDrawable(new RectShape());
		normalBackground.getPaint().setColor(DynamicColors.getBookingTabBckgroundNormal());
		
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_selected}, selectedBackground);
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);
		
		drawable.addState(StateSet.WILD_CARD, normalBackground);

		return drawable;
	}
	
	/**
	 * Solid rounded rectangle in the action button colour, built the same way as the other
	 * single-colour backgrounds.
	 */
	public static Drawable getDriverChatBubbleDrawable(){
		int color = DynamicColors.getActionButtonBackgroundUnSelectedColor();
		
		float[] OR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
		ShapeDrawable background = new UbiShapeDrawable(new RoundRectShape(OR, null, OR), color, color, 0);
		
		return background;
	}
	
	/**
	 * A white rounded base carries a white box with a light gray outline of dipToPixels(2), inset
	 * on every side.
	 */
	public static Drawable getPassengerChatBubbleDrawable(Resources resource){
			
		float[] OR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
		
		ShapeDrawable shapeDrawable0 = new ShapeDrawable(new RoundRectShape(OR, null, OR));
		shapeDrawable0.getPaint().setColor(Color.WHITE);
		shapeDrawable0.getPaint().setPathEffect(new CornerPathEffect(UIUtils.dipToPixels(resource,4)));
		
		UbiShapeDrawable shapeDrawable1 = new UbiShapeDrawable(new RoundRectShape(OR, null, OR), 
				Color.WHITE, 
				Color.LTGRAY,
				UIUtils.dipToPixels(resource, 2));
		
		
		int shrinkWidth = UIUtils.dipToPixels(resource,2);


		Drawable[] layers = new Drawable[2];
		layers[0] = shapeDrawable0;
		layers[1] = shapeDrawable1;
		
		// Insetting layer 1 by shrinkWidth on every side leaves a white margin of layer 0 around
		// the gray outline.
		LayerDrawable layersList = new LayerDrawable(layers);

		//inset left top right bottom
		layersList.setLayerInset(1, shrinkWidth, shrinkWidth, shrinkWidth, shrinkWidth);

		
		return layersList;
		
		
	}
	
	/**
	 * Solid rounded rectangle in the screen background colour.
	 */
	public static Drawable getChatEditTextBackgroundDrawable(){
		int color = DynamicColors.getScreenBackgroundColor();
		
		float[] OR = new float[]{10, 10, 10, 10, 10, 10, 10, 10};
		ShapeDrawable background = new UbiShapeDrawable(new RoundRectShape(OR, null, OR), color, color, 0);
		
		return background;
	}
	
	/**
	 * Swaps the roles of the action button colours. At rest the fill is the action text and icon
	 * colour, and when pressed it is the action background colour.
	 */
	public static Drawable getInvertedButtonAction(Resources resource){
		LayerDrawable normal = getInvertedButtonActionNormal(resource);
		LayerDrawable pressed = getInvertedButtonActionPressed(resource);

		StateListDrawable btn = createButton(normal, pressed);

		return btn;
	}
	
	public static LayerDrawable getInvertedButtonActionNormal(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getActionButtonTextAndIconColor(), resource.getColor(R.color.transparent));

		return drawable;
	}
	
	public static LayerDrawable getInvertedButtonActionPressed(Resources resource){
		LayerDrawable drawable = createDrawable(resource, DynamicColors.getActionButtonBackgroundUnSelectedColor(), resource.getColor(R.color.transparent));

		return drawable;
	}
	
	/**
	 * Circle with bounds of dipToPixels(20) in the icon text background colour. Unlike
	 * getColouredCircle, it sets no padding.
	 */
	public static Drawable getJourneyIconCircle(Resources resource){	
		OvalShape oval = new OvalShape();
		ShapeDrawable shapeDrawable = new ShapeDrawable(oval);

		int size = UIUtils.dipToPixels(resource,20);

		shapeDrawable.setBounds(0, 0, size, size);

		shapeDrawable.getPaint().setColor(DynamicColors.getIconTextBackgroundColor());

		return shapeDrawable;
	}
	
	/**
	 * Rounded fill in the icon text background colour with a transparent border.
	 */
	public static LayerDrawable getBookingDetailsTimeBackground(Resources resource){
		return createDrawable(resource, DynamicColors.getIconTextBackgroundColor(), resource.getColor(R.color.transparent));
	}
	
	/**
	 * Fixed light gray rounded fill that does not depend on DynamicColors, with a transparent
	 * border.
	 */
	public static LayerDrawable getDisabledButtonBackground(Resources resource){
		return createDrawable(resource, Color.LTGRAY, resource.getColor(R.color.transparent));
	}
}
