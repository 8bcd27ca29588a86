package com.raldedex.gcszs.ui;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntConsumer;

/**
 * 固定宽度方块的网格：按 RecyclerView 可用宽度算列数，宽度变化时改 GridLayoutManager 的 span。
 * 每格占 tileDp + gapDp（方块两侧各半个间隙的外边距）。
 */
public final class AdaptiveTileGrid {

    private AdaptiveTileGrid() {}

    /**
     * 列数 = 可用宽度能放下的 (tileDp + gapDp) 个数，夹在 [min, max]。
     * 例：1280px、密度 2、160dp + 10dp → 640dp / 170dp = 3 列。
     */
    public static int columns(int px, float density, int tileDp, int gapDp, int min, int max) {
        int cols = min;
        if (px > 0 && density > 0f && tileDp + gapDp > 0) {
            cols = (int) ((px / density) / (tileDp + gapDp));
        }
        return Math.max(min, Math.min(max, cols));
    }

    /**
     * 可用宽度（px，已扣左右内边距）：已布局用自身宽度，否则退回屏幕宽度；rv 为 null 时为 0。
     */
    public static int fallbackWidth(RecyclerView rv) {
        if (rv == null) return 0;
        int w = rv.getWidth();
        if (w <= 0) w = rv.getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, w - rv.getPaddingLeft() - rv.getPaddingRight());
    }

    /**
     * 每次布局宽度变化时重算列数；列数变了才改 span 并回调 onColumns。
     */
    public static void bind(RecyclerView rv, int tileDp, int gapDp, int minCols, int maxCols,
                            IntConsumer onColumns) {
        if (rv == null) return;
        rv.addOnLayoutChangeListener((View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) -> {
            if (r - l == or - ol) return;
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            if (!(lm instanceof GridLayoutManager)) return;
            GridLayoutManager glm = (GridLayoutManager) lm;
            int cols = columns(fallbackWidth(rv), rv.getResources().getDisplayMetrics().density,
                    tileDp, gapDp, minCols, maxCols);
            if (cols == glm.getSpanCount()) return;
            // Changing the span asks for a new layout, so it is posted out of this layout pass.
            rv.post(() -> {
                glm.setSpanCount(cols);
                if (onColumns != null) onColumns.accept(cols);
            });
        });
    }
}
