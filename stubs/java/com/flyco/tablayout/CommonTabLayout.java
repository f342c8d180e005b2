// Stand-in for FlycoTabLayout (com.flyco.tablayout), which no registry serves for the support
// library: only the members this app calls.
package com.flyco.tablayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * A row of equal-width tabs, one per CustomTabEntity (icon above title). Tapping a tab selects it
 * and tells the OnTabSelectListener; the selected tab shows its selected icon and the theme's
 * accent colour.
 */
public class CommonTabLayout extends FrameLayout {

    private static final int UNSELECTED_TEXT_COLOR = Color.parseColor("#888888");

    private final LinearLayout tabsContainer;
    private final int selectedTextColor;
    private final ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private int currentTab;
    private OnTabSelectListener listener;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    public CommonTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This stub takes the selected colour from the theme's colorAccent and uses a fixed grey
        // for unselected tabs, ignoring the tl_* attributes. It draws no indicator, underline or
        // divider. FlycoTabLayout reads tl_textSelectColor and tl_textUnselectColor from attrs and
        // draws an indicator by default.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        selectedTextColor = a.getColor(0, Color.parseColor("#254793"));
        a.recycle();
    }

    public void setTabData(ArrayList<CustomTabEntity> tabEntitys) {
        // In this stub an empty list leaves the row empty and a null list fails at addAll. The
        // library throws IllegalStateException for either.
        tabEntities.clear();
        tabEntities.addAll(tabEntitys);
        tabsContainer.removeAllViews();
        for (int i = 0; i < tabEntities.size(); i++) {
            tabsContainer.addView(createTab(i, tabEntities.get(i)),
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        if (currentTab >= tabEntities.size()) {
            currentTab = 0;
        }
        updateTabs();
    }

    private View createTab(final int position, CustomTabEntity entity) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        if (entity.getTabSelectedIcon() != 0 || entity.getTabUnselectedIcon() != 0) {
            tab.addView(new ImageView(getContext()));
        }
        TextView title = new TextView(getContext());
        title.setText(entity.getTabTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setGravity(Gravity.CENTER);
        tab.addView(title);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab != position) {
                    setCurrentTab(position);
                    if (listener != null) listener.onTabSelect(position);
                } else if (listener != null) {
                    listener.onTabReselect(position);
                }
            }
        });
        return tab;
    }

    private void updateTabs() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) tabsContainer.getChildAt(i);
            CustomTabEntity entity = tabEntities.get(i);
            boolean selected = i == currentTab;
            tab.setSelected(selected);
            for (int j = 0; j < tab.getChildCount(); j++) {
                View child = tab.getChildAt(j);
                if (child instanceof ImageView) {
                    ((ImageView) child).setImageResource(selected
                            ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon());
                } else if (child instanceof TextView) {
                    ((TextView) child).setTextColor(selected ? selectedTextColor : UNSELECTED_TEXT_COLOR);
                }
            }
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /** Selects the tab without telling the listener. */
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        updateTabs();
    }
}
