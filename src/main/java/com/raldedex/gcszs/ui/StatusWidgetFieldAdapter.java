/*
 * Adapter for a grid-like RecyclerView of status tiles, each built in code with a name, a small
 * Switch, an icon and a value, which the user can reorder by dragging. setRecyclerView attaches an
 * ItemTouchHelper whose callback reorders the shared items list through move, picks drop targets
 * and clamps drawing. The same callback keeps the dragging flag that updateValues checks. submit
 * replaces the list, and the Listener hears about toggles and finished drags by positions into
 * that same list.
 */
package com.raldedex.gcszs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedex.gcszs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 状态栏 tile 开关 + 拖动排序适配器。
 *
 * <p>用 RecyclerView + ItemTouchHelper 实现拖动排序 + 卡片内 Switch 勾选。
 * 每张卡片为 160×92 dp 的方块:上方名字 + 小 Switch,下方图标 + 当前值。
 *
 * <p>设计要点：
 * <ul>
 *   <li>上下左右都允许拖动；</li>
 *   <li>chooseDropTarget 在覆盖手指中心的格子里按曼哈顿距离选最近的，并过滤掉 available=false 的格子；</li>
 *   <li>拖动时方块被限制在 RecyclerView 内边距范围内；</li>
 *   <li>Switch 切换后通过 listener 通知；</li>
 *   <li>{@link #updateValues} 在 dragging 中跳过，并可用 skipNotify 跳过刷新。</li>
 * </ul>
 */
public class StatusWidgetFieldAdapter extends RecyclerView.Adapter<StatusWidgetFieldAdapter.Holder> {

    /** tile 方块宽度（dp）。 */
    static final int TILE_WIDTH_DP  = 160;

    /**
     * onToggle fires from a tile's Switch listener; onDragFinished fires from clearView whenever
     * the touch helper releases a tile.
     */
    public interface Listener {
        /** 某格开关被切换 → items[position].enabled 已同步更新。 */
        void onToggle(int position, boolean enabled);
        /** 拖动结束，新顺序已写入 items。 */
        void onDragFinished();
    }

    /**
     * 单条状态栏 tile。{@link #icon}=0 表示没有图标。
     */
    public static class Entry {
        /** 用于 {@link #updateValues} 匹配取值的 key。 */
        public String  key;
        /** 显示的标签。 */
        public String  label;
        /** 当前值字符串。空串显示 "--"。 */
        public String  value = "";
        /** drawable 资源 id；0 = 无图标。 */
        public int     icon;
        /** 这一格当前是否启用。Switch.setChecked 用这个。 */
        public boolean enabled;
        /** true 才允许拖动 / 切换 Switch；false 时卡片半透明显示。 */
        public boolean available;
        /** 可选单位。 */
        public String  unit;
    }

    private final Context        ctx;
    private final Listener       listener;
    /**
     * The single list behind every position; submit refills it in place and items() hands out this
     * same instance, so callers see reorders and toggles.
     */
    private final List<Entry>    items = new ArrayList<>();
    /**
     * Screen density, cached for dp().
     */
    private final float          density;

    private RecyclerView   rv;
    /** 拖动中为 true；此时 updateValues 直接跳过。 */
    private boolean       dragging;

    /** 返回当前（已排序的）条目列表。 */
    public List<Entry> items() { return items; }

    public Listener listener() { return listener; }

    public StatusWidgetFieldAdapter(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * rv is updated on every call, but the touch helper is only built and attached the first time;
     * later calls leave it on the first RecyclerView.
     */
    public void setRecyclerView(RecyclerView rv) {
        this.rv = rv;
        if (itemTouchHelper != null) return;
        ItemTouchHelper.SimpleCallback cb = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder tgt) {
                int from = vh.getBindingAdapterPosition();
                int to   = tgt.getBindingAdapterPosition();
                // NO_POSITION means the holder is not bound. The range check below
                // catches indices made stale by a submit that shrank the list.
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false;
                // Both indices must be inside items, since move would otherwise ignore them while
                // the helper still thinks a swap happened.
                if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) return false;
                if (from == to) return false;
                /* available==false 不允许参与排序——拖动时直接不交换位置。 */
                if (!items.get(to).available || !items.get(from).available) return false;
                // Returning true tells the helper the swap was done, so it keeps dragging the same
                // holder at its new position.
                move(from, to);
                return true;
            }

            @Override
            public RecyclerView.ViewHolder chooseDropTarget(
                    RecyclerView.ViewHolder sel,
                    List<RecyclerView.ViewHolder> dropTargets,
                    int curX, int curY) {
                View selView = sel.itemView;
                // curX/curY are the dragged view's top-left corner; adding half its size gives its
                // centre.
                float cx = curX + selView.getWidth() / 2f;
                float cy = curY + selView.getHeight() / 2f;
                RecyclerView.ViewHolder best = null;
                float bestDist = Float.MAX_VALUE;
                for (int i = 0; i < dropTargets.size(); i++) {
                    RecyclerView.ViewHolder c = dropTargets.get(i);
                    View cv = c.itemView;
                    if (cv == selView) continue;
                    int targetPos = c.getBindingAdapterPosition();
                    if (targetPos == RecyclerView.NO_POSITION || targetPos >= items.size()) continue;
                    /* 过滤掉 available=false 的目标格。 */
                    if (!items.get(targetPos).available) continue;
                    float l  = cv.getLeft();
                    float t  = cv.getTop();
                    float r = l + cv.getWidth();
                    float b  = t + cv.getHeight();
                    // Only tiles whose bounds contain the dragged centre are candidates.
                    if (cx < l || cx > r || cy < t || cy > b) continue;
                    float tcx = l + cv.getWidth() / 2f;
                    float tcy = t + cv.getHeight() / 2f;
                    // Manhattan distance between centres, e.g. dragged centre (100,50) and target
                    // centre (80,46) give 20 + 4 = 24.
                    float dist = Math.abs(cx - tcx) + Math.abs(cy - tcy);
                    if (dist < bestDist) { best = c; bestDist = dist; }
                }
                // Null means no target this frame, so no move happens.
                return best;
            }

            @Override public void onSwiped(RecyclerView.ViewHolder vh, int dir) { }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder vh, int state) {
                super.onSelectedChanged(vh, state);
                if (state == ItemTouchHelper.ACTION_STATE_DRAG && vh != null) {
                    dragging = true;
                    vh.itemView.setScaleX(1.02f);
                    vh.itemView.setScaleY(1.02f);
                    vh.itemView.setElevation(dp(8));
                    /* 拿起方块时给一次触觉反馈。 */
                    vh.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder vh,
                                    float dX, float dY, int state, boolean active) {
                float newX = dX;
                float newY = dY;
                if (active && state == ItemTouchHelper.ACTION_STATE_DRAG) {
                    View v = vh.itemView;
                    // Each bound is the translation that puts the tile edge on the padding edge;
                    // e.g. width 1000, end padding 20, left 600 and tile width 160 give maxX =
                    // 220.
                    float minX = rv.getPaddingStart() - v.getLeft();
                    float maxX = rv.getWidth() - rv.getPaddingEnd() - v.getLeft() - v.getWidth();
                    float minY = rv.getPaddingTop() - v.getTop();
                    float maxY = rv.getHeight() - rv.getPaddingBottom() - v.getTop() - v.getHeight();
                    if (newX < minX) newX = minX;
                    if (newX > maxX) newX = maxX;
                    if (newY < minY) newY = minY;
                    if (newY > maxY) newY = maxY;
                }
                super.onChildDraw(c, rv, vh, newX, newY, state, active);
            }

            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                super.clearView(rv, vh);
                vh.itemView.setScaleX(1f);
                vh.itemView.setScaleY(1f);
                vh.itemView.setElevation(0);
                // Reset here because the released view may be recycled with its drag transforms
                // still set.
                vh.itemView.setTranslationX(0f);
                vh.itemView.setTranslationY(0f);
                dragging = false;
                if (listener != null) listener.onDragFinished();
            }
        };
        itemTouchHelper = new ItemTouchHelper(cb);
        itemTouchHelper.attachToRecyclerView(rv);
    }

    private ItemTouchHelper itemTouchHelper;

    public void submit(List<Entry> newItems) {
        // A null list just leaves items empty; the entries are shared with the caller, not copied.
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }


    public void move(int from, int to) {
        // Remove-then-insert shifts the entries in between, e.g. [A,B,C,D] with move(0,2) becomes
        // [B,C,A,D].
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size() || from == to) return;
        Entry e = items.remove(from);
        items.add(to, e);
        notifyItemMoved(from, to);
    }

    @Override @NonNull
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.field_row_bg);
        /* 固定尺寸:160×92dp。 */
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                dp(TILE_WIDTH_DP), dp(92));
        int m = dp(5);
        lp.setMargins(m, m, m, m);
        row.setLayoutParams(lp);
        row.setPadding(dp(8), dp(7), dp(7), dp(8));

        /* 第 1 行:名字 + 顶部开关 */
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView nameView = new TextView(ctx);
        nameView.setTextSize(12.5f);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
        // Zero width with weight 1 makes the name take whatever the switch leaves and ellipsize
        // there.
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        nameView.setLayoutParams(nlp);
        top.addView(nameView);

        Switch sw = new Switch(ctx);
        sw.setPadding(0, 0, 0, 0);
        // Scaling only shrinks the drawing; the switch still takes its full unscaled size in
        // layout.
        sw.setScaleX(0.7f);
        sw.setScaleY(0.7f);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.CENTER_VERTICAL;
        slp.leftMargin = dp(2);
        sw.setLayoutParams(slp);
        top.addView(sw);

        row.addView(top);

        /* 第 2 行:图标 + 大数字(权重 1,占剩余纵向空间) */
        LinearLayout mid = new LinearLayout(ctx);
        mid.setOrientation(LinearLayout.HORIZONTAL);
        mid.setGravity(Gravity.CENTER);
        // Zero height with weight 1 fills the tile's remaining height under the top row.
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        mlp.topMargin = dp(4);
        mid.setLayoutParams(mlp);

        ImageView iconView = new ImageView(ctx);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(22), dp(22));
        ilp.gravity = Gravity.CENTER_VERTICAL;
        ilp.rightMargin = dp(7);
        iconView.setLayoutParams(ilp);
        mid.addView(iconView);

        TextView valueView = new TextView(ctx);
        valueView.setTextSize(16f);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setGravity(Gravity.CENTER_VERTICAL);
        valueView.setTextColor(ContextCompat.getColor(ctx, R.color.param_value));
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueView.setLayoutParams(vlp);
        mid.addView(valueView);

        row.addView(mid);

        return new Holder(row, iconView, nameView, valueView, sw);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Entry e = items.get(position);
        holder.name.setText(e.label == null ? "" : e.label);
        /* 当前值为 null / 空白时显示 "--"。 */
        String v = e.value == null ? "" : e.value.trim();
        holder.value.setText(v.isEmpty() ? "--" : v);
        if (e.icon != 0) {
            holder.icon.setImageResource(e.icon);
            holder.icon.setColorFilter(ContextCompat.getColor(ctx, R.color.text_primary));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            /* 无图标时隐藏但保留占位。 */
            holder.icon.setVisibility(View.INVISIBLE);
        }
        /* 不可用格半透明;启用格换背景。 */
        holder.container.setAlpha(e.available ? 1f : 0.45f);
        holder.container.setBackgroundResource(
                e.enabled ? R.drawable.field_tile_on_bg : R.drawable.field_row_bg);
        /* 先解绑再 setChecked,避免复用时触发旧 listener。 */
        holder.sw.setOnCheckedChangeListener(null);
        holder.sw.setChecked(e.enabled);
        holder.sw.setEnabled(e.available);
        holder.sw.setOnCheckedChangeListener((b, checked) -> {
            // Availability comes from the entry captured at bind time, but the write goes to
            // whatever entry sits at the holder's current position.
            if (!e.available) return;
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            Entry item = items.get(pos);
            item.enabled = checked;
            /* 实时刷新这一方块的背景。 */
            holder.container.setBackgroundResource(
                    checked ? R.drawable.field_tile_on_bg : R.drawable.field_row_bg);
            if (listener != null) listener.onToggle(pos, checked);
        });
        /* 只有可用格的 Switch 可点击。 */
        holder.sw.setClickable(e.available);
        /* 重置拖动残留 translation / scale */
        holder.itemView.setTranslationX(0f);
        holder.itemView.setTranslationY(0f);
        holder.itemView.setScaleX(1f);
        holder.itemView.setScaleY(1f);
        holder.itemView.setElevation(0f);
    }

    @Override public int getItemCount() { return items.size(); }

    public static class Holder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final ImageView icon;
        final TextView   name;
        final TextView   value;
        final Switch     sw;
        Holder(LinearLayout container, ImageView icon, TextView name, TextView value, Switch sw) {
            super(container);
            this.container = container;
            this.icon = icon;
            this.name = name;
            this.value = value;
            this.sw = sw;
        }
    }

    /**
     * 按 key 匹配更新各格的当前值字符串。
     *
     * <p>只有值真的变化且 skipNotify=false 时才 notifyDataSetChanged；keys 与 newValues
     * 长度不一致或拖动中时直接跳过。
     */
    public void updateValues(List<String> keys, List<String> newValues, boolean skipNotify) {
        // Keys and values pair by index, so lists of different lengths are rejected outright.
        if (keys == null || newValues == null || keys.size() != newValues.size()) return;
        /* 拖动中跳过。 */
        if (dragging) return;
        boolean changed = false;
        for (int i = 0; i < items.size(); i++) {
            Entry e = items.get(i);
            for (int j = 0; j < keys.size(); j++) {
                // The first matching key wins; keys with no tile are ignored and a null value is
                // stored as "".
                if (keys.get(j).equals(e.key)) {
                    String v = newValues.get(j) == null ? "" : newValues.get(j);
                    String oldV = e.value == null ? "" : e.value;
                    if (!oldV.equals(v)) {
                        e.value = v;
                        changed = true;
                    }
                    break;
                }
            }
        }
        // With skipNotify the entries still change, but the tiles show the new values only at
        // their next bind.
        if (changed && !skipNotify) notifyDataSetChanged();
    }

    private int dp(int v) {
        // The fraction is cut off, e.g. density 2.75 makes dp(5) = 13.75, giving 13 px.
        return (int) (v * density);
    }
}
