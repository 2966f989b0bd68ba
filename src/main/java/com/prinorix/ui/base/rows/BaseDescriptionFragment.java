/*
 * Shows a content object's title, description and blurred wide thumbnail in a panel whose height
 * matches the hosting row. Tapping the panel or the description pops the back stack. onCreate
 * reads the font manager, the theme values and the object from the arguments, and onViewCreated
 * uses them to size the panel, fill the text, load the image, set up the blur and colour the two
 * strips. The fields and setUpButtons and setUpTitle are package-private, so same-package
 * subclasses can read or override them.
 */
package com.prinorix.ui.base.rows;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.search.SearchEpisodeListFragment;
import com.prinorix.ui.view.custom.FadeOutImageView;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java8.util.Optional;

import timber.log.Timber;

public class BaseDescriptionFragment extends BaseFragment
{
    final static String PARAM_OBJECT = "param_object";
    
    private CODESContentObject currentObject;
    
    FontManager fontManager;
    int textColor;
    int edgeMarginPx;
    boolean isAssetUseLightStyle;
    
    public static BaseDescriptionFragment newInstance( CODESContentObject currentObject )
    {
        final BaseDescriptionFragment fragment = new BaseDescriptionFragment();
        
        final Bundle args = new Bundle();
        args.putSerializable( PARAM_OBJECT, currentObject );
        fragment.setArguments( args );
        return fragment;
    }
    
    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        fontManager = App.graph().fontManager();
        edgeMarginPx = theme.map( Theme::getEdgeMarginPx ).orElse( 0 );
        // Text falls back to black when there is no theme, while the other values fall back to 0
        // or false.
        textColor = theme.map( Theme::getTextColor ).orElse( Color.BLACK );
        isAssetUseLightStyle = theme.map( Theme::isAssetUseLightStyle ).orElse( false );
        
        if ( getArguments() != null )
            currentObject = (CODESContentObject) getArguments().getSerializable( PARAM_OBJECT );
    }
    
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.episode_description, container, false );
    }
    
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
        
        // Takes the parent fragment's view height only when the parent is a CODESRowFragment or a
        // SearchEpisodeListFragment with a view. Any other parent, a missing view, or a view not
        // yet laid out gives 0.
        int height = Optional.ofNullable( getParentFragment() )
                .filter( f -> f instanceof CODESRowFragment || f instanceof SearchEpisodeListFragment )
                .map( Fragment::getView ).map( View::getHeight ).orElse( 0 );
        
        // Falls back to the wide row height plus a margin above and below. For example, 200 + 16 *
        // 2 = 232.
        if ( height == 0 )
            height = ConfigurationManager.getRowWideHeight( false ) + edgeMarginPx * 2;
        
        view.getLayoutParams().height = height;
        
        view.setOnClickListener( v -> popBackStackSafely() );
        CODESViewUtils.applyPressedEffect( view );
        
        setUpTitle( view.findViewById( R.id.episodeTitle ) );
        setUpDescription( view.findViewById( R.id.episodeDescr ) );
        setUpButtons( view );
        
        final FadeOutImageView ivBlurredBackground = view.findViewById( R.id.episodeBlured_background );
        final String thumb = currentObject.getThumbnailUrl();
        // Prefers the widescreen thumbnail. A null or empty value falls back to the regular
        // thumbnail.
        final String wideThumb = !TextUtils.isEmpty( currentObject.getWidescreenThumbnailUrl() )
                                 ? currentObject.getWidescreenThumbnailUrl()
                                 : thumb;
        App.graph().imageManager().displayImage( wideThumb, ivBlurredBackground );
        
        setUpBlur( view );
        setUpStrip( view.findViewById( R.id.descTopStrip ) );
        setUpStrip( view.findViewById( R.id.descBottomStrip ) );
    }
    
    /**
     * The base version hides the button row entirely.
     */
    void setUpButtons( final View view )
    {
        final View buttonsLayout = view.findViewById( R.id.buttonsLayout );
        CODESViewUtils.setVisibility( buttonsLayout, View.GONE );
    }
    
    /**
     * Does nothing if the layout has no title view. The primary font and text colour are applied
     * before the name is set.
     */
    void setUpTitle( final TextView title )
    {
        if ( title == null )
            return;
        
        Utils.applyFont( title, fontManager.getPrimaryFont(), textColor );
        
        title.setText( currentObject.getName() );
    }
    
    private void setUpDescription( final TextView description )
    {
        if ( description == null )
            return;
        
        Utils.applyFont( description, fontManager.getSecondaryFont(), textColor );
        
        description.setText( currentObject.getDescription() );
        
        // The description handles taps itself, so it needs its own pop and pressed effect to match
        // the panel.
        description.setOnClickListener( v -> popBackStackSafely() );
        CODESViewUtils.applyPressedEffect( description );
    }
    
    private void setUpStrip( final View strip )
    {
        if ( strip == null )
            return;
        
        // Without a theme the strip gets colour 0 and height 0, so it takes no space.
        strip.setBackgroundColor( theme.map( Theme::getAppColor ).orElse( 0 ) );
        strip.getLayoutParams().height = theme.map( Theme::getDividerHeightPx ).orElse( 0 );
    }
    
    /**
     * When blur is enabled, the view blurs what lies behind it inside episodeDescriptionBackground
     * at radius 5, reusing that group's background as the window background. A half-transparent
     * white overlay is used for the light style and black otherwise. When blur is disabled, fixed
     * colour resources chosen by the same light-style flag act as the shade.
     */
    private void setUpBlur( final View view )
    {
        final BlurView blurView = view.findViewById( R.id.blurView );
        
        if ( Utils.isEnabledBlur() )
        {
            final ViewGroup viewGroup = view.findViewById( R.id.episodeDescriptionBackground );
            final Drawable viewGroupBackground = viewGroup.getBackground();
            
            if ( isAssetUseLightStyle )
                blurView.setOverlayColor( 0x88FFFFFF );
            else
                blurView.setOverlayColor( 0x88000000 );
            
            if ( blurView != null )
                blurView.setupWith( viewGroup )
                        .windowBackground( viewGroupBackground )
                        .blurAlgorithm( new RenderScriptBlur( getActivity(), true ) )
                        .blurRadius( 5f );
        }
        else
        {
            Timber.w( "Blur not supported" );
            
            if ( isAssetUseLightStyle )
                blurView.setOverlayColor( getResources().getColor( R.color.white_non_blur_shadow ) );
            else
                blurView.setOverlayColor( getResources().getColor( R.color.black_non_blur_shadow ) );
        }
    }
}
