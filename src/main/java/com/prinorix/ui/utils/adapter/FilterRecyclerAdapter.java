/*
 * Shows a row of twelve filter previews, each drawn by the shared FilterProcessor into its own
 * SurfaceView, and applies a tapped filter to the full frame. Each cell's surface is keyed by its
 * SurfaceHolder's hash code. Binding assigns the thumbnail filter to that key, surface creation
 * registers the Surface under it, and destruction removes it. The bound position is kept in the
 * view tag, so a click can find the entry at the same position in the second filter array.
 */
package com.prinorix.ui.utils.adapter;

import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.device.DeviceInfo;
import com.prinorix.videorecording.core.FilterProcessor;
import com.prinorix.videorecording.core.GPUHalftoneFilter;
import com.prinorix.videorecording.core.GPUPixelFilter;
import com.prinorix.videorecording.core.GPUPolkaDotFilter;
import com.prinorix.videorecording.core.GPUStretchFilter;
import com.prinorix.videorecording.core.effect.GPUKaleidoscopeFilter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

/**
 * Adapts GPUImage filters to RecyclerView
 */
public class FilterRecyclerAdapter extends RecyclerView.Adapter<FilterRecyclerAdapter.ViewHolder> implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * May be null; onClick then only changes the full-frame filter.
     */
    private OnFilterApplied mOnFilterAppliedListener;

    static final class ViewHolder extends RecyclerView.ViewHolder {
        private final SurfaceView surfaceView;

        ViewHolder(View itemView) {
            super(itemView);
            surfaceView = itemView.findViewById(R.id.surface_view);
            // Layers the preview surface above a plain SurfaceView in the same window while
            // keeping it behind the window's own views.
            surfaceView.setZOrderMediaOverlay(true);
        }
    }

    private GPUImageFilter getItem(int position) {
        return filters[position].filter;
    }

    /**
     * Built by two separate getFilters calls, so the thumbnails and the full frame hold distinct
     * filter objects in the same order. Both are filled when the class loads, which reads device
     * settings through App.getInstance().
     */
    private static final FilterWrapper[] filters = getFilters();
    private static final FilterWrapper[] fullFilters = getFilters();

    private static FilterWrapper[] getFilters() {
        List<FilterWrapper> res = new ArrayList<>();
        GPUImageFilter noFilter = new GPUImageFilter();
        GPUImageFilter smoothToonFilter = new GPUImageSmoothToonFilter();
        GPUImageFilter stretch = new GPUStretchFilter();
        GPUImageFilter sketchFilter = new GPUImageSketchFilter();
        GPUImageFilter colorInvertFilter = new GPUImageColorInvertFilter();
        GPUImageFilter grayscaleFilter = new GPUImageGrayscaleFilter();
        GPUImageFilter sepiaFilter = new GPUImageSepiaFilter();
        GPUImageFilter pixlate = new GPUPixelFilter();
        GPUImageFilter polkDot = new GPUPolkaDotFilter();
        GPUImageFilter halfTone = new GPUHalftoneFilter();
        GPUImageFilter sobelEdge = new GPUImageSobelEdgeDetection();
        GPUImageFilter kaleidoscope = new GPUKaleidoscopeFilter();

        // Pixel-based filters are scaled per device. Halftone and polka dot use three quarters of
        // the device value, so 0.04 becomes 0.03.
        DeviceInfo deviceInfo = new DeviceInfo(App.getInstance());
        ((GPUPixelFilter)pixlate).setPixel(deviceInfo.getFilterPixelSize());
        ((GPUHalftoneFilter)halfTone).setFractionalWidthOfPixel(deviceInfo.getFilterFractionalWidthOfPixel() * 0.75f);
        ((GPUPolkaDotFilter)polkDot).setFractionalWidthOfPixel(deviceInfo.getFilterFractionalWidthOfPixel() * 0.75f);

        // This order fixes each filter's list position and label string, and both arrays follow
        // it.
        res.add(new FilterWrapper(noFilter, R.string.filter_normal));
        res.add(new FilterWrapper(smoothToonFilter, R.string.filter_toon));
        res.add(new FilterWrapper(stretch, R.string.filter_stretch));
        res.add(new FilterWrapper(sketchFilter, R.string.filter_sketch));
        res.add(new FilterWrapper(colorInvertFilter, R.string.filter_color_invert));
        res.add(new FilterWrapper(grayscaleFilter, R.string.filter_greyscale));
        res.add(new FilterWrapper(sepiaFilter, R.string.filter_sepia));
        res.add(new FilterWrapper(pixlate, R.string.filter_pixellate));
        res.add(new FilterWrapper(polkDot, R.string.filter_polka_dot));
        res.add(new FilterWrapper(halfTone, R.string.filter_halftone));
        res.add(new FilterWrapper(sobelEdge, R.string.filter_sobel_edge));
        res.add(new FilterWrapper(kaleidoscope, R.string.filter_kaleidoscope));
        return res.toArray(new FilterWrapper[res.size()]);
    }

    private final FilterProcessor processor;

    public FilterRecyclerAdapter(FilterProcessor processor, OnFilterApplied onFilterAppliedListener) {
        this.processor = processor;
        this.mOnFilterAppliedListener = onFilterAppliedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_cell, parent, false));
        // Every cell reports its surface lifecycle and its clicks to this one adapter, which tells
        // the cells apart by holder hash code and view tag.
        viewHolder.surfaceView.getHolder().addCallback(this);
        viewHolder.surfaceView.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A recycled cell keeps its holder, so rebinding replaces the thumbnail filter under the
        // same key.
        processor.setFilterForMiniFrameSurface(holder.surfaceView.getHolder().hashCode(), getItem(position));
        // Read back in onClick as an Integer to pick the full-frame filter.
        holder.surfaceView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return this.filters.length;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Registers the new Surface under the key that onBindViewHolder uses. An
            // IllegalArgumentException from the processor is only printed.
            processor.addMiniFrameSurface(holder.hashCode(), holder.getSurface());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unregisters the surface under the key it was added with.
        processor.removeMiniFrameSurface(holder.hashCode());
    }

    @Override
    public void onClick(View v) {
        // Takes the fullFilters copy at the tapped position, so the thumbnail's own filter object
        // stays with its preview surface.
        this.processor.setFilterForFullFrame(fullFilters[(Integer) v.getTag()].filter);
        if(mOnFilterAppliedListener != null) {
            // Passes the label string resource id, not a filter index.
            mOnFilterAppliedListener.onFilterApplied(fullFilters[(Integer) v.getTag()].resId);
        }
    }

    public interface OnFilterApplied {
        void onFilterApplied(int filterName);
    }

    private static class FilterWrapper {
        GPUImageFilter filter;
        int resId;

        FilterWrapper(GPUImageFilter filter, int res) {
            this.filter = filter;
            resId = res;
        }
    }
}
