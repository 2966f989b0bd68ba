/*
 * Shows a row of featured slides in a tablet pager whose pages always loop around. It plugs a
 * tablet-specific adapter and a centering page transformer into the base slider row.
 * `onPageSelected` handles the looping: when the last or the trigger start position is selected,
 * it makes a silent jump followed by an animated scroll. The `block` flag stops these programmatic
 * moves, and the initial move in `swap`, from starting another wrap.
 */
package com.prinorix.ui.base.rows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;
import com.prinorix.ui.utils.adapter.SlidePagerAdapter;
import com.prinorix.ui.utils.adapter.SlidePagerTabletAdapter;
import com.prinorix.ui.view.featured.CenteredPageTransformer;

import java.util.List;

public class SliderRowTabletFragment extends SliderRowFragment {

    /**
     * Set only while this class calls `setCurrentItem` itself, so the `onPageSelected` calls those
     * moves trigger skip the wrap checks and cannot recurse.
     */
    private boolean block;

    private CenteredPageTransformer transformer;

    public static SliderRowTabletFragment newInstance(Row row) {
		SliderRowTabletFragment fragment = new SliderRowTabletFragment();
		Bundle args = new Bundle();
		// The row is stored under "param_row", so `Row` must be serializable.
		args.putSerializable("param_row", row);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getSliderWidth() {
		// The tablet slide width plus four edge margins, e.g. 600px and 10px give 640px; with no
		// theme, the adapter's default tablet width is used.
		return theme.map(t -> t.getSliderWidthTabletPx() + (4 * t.getEdgeMarginPx())).orElse(SlidePagerTabletAdapter.DEFAULT_SLIDER_TABLET_WIDTH);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false because the fragment's container attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_featured, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

         /* The viewer is extended to full screen by default, so set padding */
        int paddingPx = getActivity().getResources().getDimensionPixelSize(R.dimen.pager_padding);
        // Only top and bottom padding are set, so pages still run to the left and right screen
        // edges.
        pager.setPadding(0, paddingPx, 0, paddingPx);
        pager.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        /* Animation effect between pages */
		transformer = new CenteredPageTransformer();
        pager.setPageTransformer(false, transformer);
		// The transformer is given the pager's new left and right bounds on every layout change,
		// so its centering follows size changes such as rotation.
		pager.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> transformer.onLayoutChanged(left, right));
    }

    @Override
    public void setScrollSpeed(int pager_time) {
        // A time of exactly 100 is raised to 250 on tablets; any other value, e.g. 400, passes
        // through unchanged.
        super.setScrollSpeed((pager_time == 100) ? 250 : pager_time);
    }

    @Override
    public void swap(List<CODESContentObject> data) {
		super.swap(data);
        if (isAdded()) {
            // Guards the move to the first real position so it is not treated as reaching an edge;
            // it is skipped when the fragment is not attached.
            block = true;
            pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getFirstPosition(), true);
            block = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageSelected(int position) {

        // With zero or one slide there is nothing to loop, and the base selection handling is
        // skipped too.
        if (adapter.getCount() <= 1) return;

        if (!block) {
            /* Reached the end: wrap around to the start */
            if(position == ((SlidePagerTabletAdapter) adapter).getLastPosition()) {
                block = true;
                // A non-animated jump to the first ghost page and then an animated scroll to the
                // last start position make reaching the end look like one continuous forward move.
                pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getFirstGhostPosition(), false);
                pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getLastPositionOnStart(), true);
                block = false;
            }

            /* Reached the start: wrap around to the end */
            if (position == ((SlidePagerTabletAdapter) adapter).getTriggerPositionOnStart()){
                block = true;
                // This mirrors the end case: a silent jump to the last position, then an animated
                // scroll to the last ghost page.
                pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getLastPosition(), false);
                pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getLastGhostPosition(),true);
                block = false;
            }
        }

        // The base class still receives the position that was originally selected, not the one it
        // wrapped to.
        super.onPageSelected(position);
    }

	@Override
	protected SlidePagerAdapter getViewPagerAdapter(List<CODESContentObject> data) {
		// The casts in `swap` and `onPageSelected` depend on this method returning a
		// `SlidePagerTabletAdapter`.
		return new SlidePagerTabletAdapter(getChildFragmentManager(), data);
	}
}
