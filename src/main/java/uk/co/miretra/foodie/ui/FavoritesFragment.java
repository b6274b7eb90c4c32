/*
 * Builds its list view only once and keeps it across configuration changes with setRetainInstance,
 * handing the same root view to each new container. It registers as a Restaurant observer when
 * that view is first made and unregisters in onDestroy. Each start of a refresh queries the
 * database on a new thread for favourites only. The result becomes a new adapter whose rows are
 * filled by RestListItemControls.
 */
package uk.co.miretra.foodie.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;

/**
 * Lists the favourite restaurants of the database with the results-list rows; reloads whenever a
 * favourite is ticked or unticked anywhere, through RestObserver.
 */
public class FavoritesFragment extends Fragment implements Restaurant.RestObserver {
    final Handler mHandler = new Handler();
    private View mRootView;
    private ListView mRestList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        // On a re-created view the retained root is first detached from its old parent, because a
        // view that still has a parent can't be added to the new container.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null)
                parent.removeView(mRootView);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_restlist, container, false);
            mRestList = mRootView.findViewById(R.id.frRestList);
            // Registration happens only with the first view, so it pairs with the single
            // removeObserver in onDestroy.
            Restaurant.addObserver(this);
            startrefresh();
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        Restaurant.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onFavToggle(Restaurant r) {
        startrefresh();
    }

    /**
     * Reads the favourites off the UI thread and shows them there; nothing is shown once the
     * fragment has no activity.
     */
    void startrefresh() {
        new Thread() {
            public void run() {
                final MichQuery favorites = new MichQuery();
                favorites.setFavorite(true);
                favorites.querydb();
                mHandler.post(new Runnable() {
                    public void run() {
                        // The fragment may have lost its activity while the query ran. refreshList
                        // needs getActivity for its adapter and inflater, so it is skipped then.
                        if (getActivity() != null)
                            refreshList(favorites);
                    }
                });
            }
        }.start();
    }

    private void refreshList(final MichQuery query) {
        mRestList.setAdapter(new ArrayAdapter<Restaurant>(getActivity(), R.layout.restlist_item, query.getResult()) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View root = convertView;
                if (root == null) {
                    root = getActivity().getLayoutInflater().inflate(R.layout.restlist_item, null);
                    // Controls are made once for each inflated row and kept in its tag, so a
                    // recycled row only gets a new restaurant.
                    root.setTag(new RestListItemControls(FavoritesFragment.this, root));
                }
                ((RestListItemControls) root.getTag()).setRestaurant(getItem(position), query);
                return root;
            }
        });
    }
}
