/*
 * Builds one intro page per entry of the intro title and content arrays, shows them in a ViewPager
 * and reveals the start button only on the last page. The pages are made once in onCreate and kept
 * in a list; the adapter adds a kept page to the pager container and removes it again, so no page
 * is rebuilt. The start button leads to HomeActivity and closes this screen.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.views.IntroView;

import java.util.ArrayList;

/**
 * First-run intro: a pager of IntroView pages, then HomeActivity. A "show_playing" request from
 * the start page is passed on.
 */
public class IntroActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds every page for the activity's life; the adapter's count and items come from here.
     */
    private final ArrayList<IntroView> pages = new ArrayList<>();
    private View btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Page i shows title image i over content image i.
        TypedArray titles = getResources().obtainTypedArray(R.array.intro_titles);
        // Both arrays are read by the same index, counted from the title array's length.
        TypedArray contents = getResources().obtainTypedArray(R.array.intro_contents);
        for (int i = 0; i < titles.length(); i++) {
            IntroView page = new IntroView(this);
            page.setImage(titles.getResourceId(i, 0), contents.getResourceId(i, 0));
            pages.add(page);
        }
        // The typed arrays are given back once the ids are read and must not be used after this.
        titles.recycle();
        contents.recycle();

        btnStart = findViewById(R.id.btn_start);
        btnStart.setOnClickListener(this);
        // The pager does not report a selection for the page shown first, so the first visibility
        // is set here: the button shows at once only when there is a single page.
        btnStart.setVisibility(pages.size() == 1 ? View.VISIBLE : View.GONE);

        ViewPager viewPager = (ViewPager) findViewById(R.id.intro_view_pager);
        viewPager.setAdapter(new IntroAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With 3 pages the button shows at position 2 and hides again on swiping back to
                // position 1.
                btnStart.setVisibility(position == pages.size() - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    String classNameString() {
        return "IntroActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                startHome();
                break;
        }
    }

    private void startHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // SINGLE_TOP reuses a HomeActivity already at the top of the task instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (getIntent().getBooleanExtra("show_playing", false)) {
            intent.putExtra("show_playing", true);
        }
        startActivity(intent);
        finish();
    }

    private class IntroAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The pages themselves serve as the pager's item keys, so a view matches only its own
            // object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view lets instantiateItem add the same kept page again later.
            container.removeView((View) object);
        }
    }
}
