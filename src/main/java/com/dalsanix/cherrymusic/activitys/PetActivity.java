package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.OnPetFragmentListener;
import com.dalsanix.cherrymusic.models.SoulmateFeed;

/**
 * The pet screen. PetFragment is its home; tasks, soulmate pages and web skills are pushed over it
 * on the back stack, so their back buttons return to the page below.
 */
public class PetActivity extends BaseActivity implements OnPetFragmentListener {

    private static final String TAG_PET = "pet";

    private PetFragment petFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);

        // After a recreation the manager restores the pet home by its tag. Reusing it avoids
        // adding a second one.
        petFragment = (PetFragment) getSupportFragmentManager().findFragmentByTag(TAG_PET);
        if (petFragment == null) {
            petFragment = PetFragment.newInstance();
            // Marked shown before it is added, like the pages in replaceFragment.
            petFragment.setChildShown(true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, petFragment, TAG_PET)
                    .commit();
        }
    }

    @Override
    String classNameString() {
        return "PetActivity";
    }

    /**
     * Pet pages are marked shown before they are added, so they start their animations and
     * receivers when they resume.
     */
    @Override
    public void replaceFragment(Fragment fragment) {
        if (fragment instanceof BaseChildFragment) {
            ((BaseChildFragment) fragment).setChildShown(true);
        }
        showFragment(fragment);
    }

    @Override
    public boolean onPetBackClicked() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Pops only the top page. A false result lets PetFragment finish the activity.
            fm.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onTaskClicked() {
        replaceFragment(TaskFragment.newInstance());
    }

    /**
     * Goes back to the pet home and opens its dress-up list.
     */
    @Override
    public void onDressUpBtnClicked() {
        showPetFragment(true);
        // popBackStack runs later. showDressUp keeps the choice if the view is not ready yet.
        petFragment.showDressUp(true);
    }

    /**
     * true brings the pet home back by popping every page above it; false leaves the pet screen.
     */
    @Override
    public void showPetFragment(boolean show) {
        if (show) {
            // The pet home is not on the back stack, so popping every entry leaves it showing.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            finish();
        }
    }

    @Override
    public void onSoulmateShare(SoulmateFeed feed) {
        replaceFragment(SoulmateListenFragment.newInstance(feed));
    }

    @Override
    public void onSoulmateClicked() {
        replaceFragment(SoulmateHomeFragment.newInstance());
    }
}
