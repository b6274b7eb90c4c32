/*
 * Shows the current query's restaurants in a ListView, one row per result, each row bound through
 * a RestListItemControls stored in the row's tag. The fragment is retained and keeps its inflated
 * root, so a recreated host re-attaches the same view instead of inflating it again. The shared
 * query and the list's scroll state are saved together and restored in onViewStateRestored, which
 * rebuilds the adapter and then reapplies the scroll position.
 */
package uk.co.miretra.foodie.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;

public class RestListFragment extends Fragment{
    private static final String SCROLLY ="SCROLLY" ;
    final Handler mHandler = new Handler();
    private View mRootView;
    private ListView mRestList;
    static final DecimalFormat df= new DecimalFormat("0.00");
    private MichQuery mQuery;
    private boolean mFirstResume=true;

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        // A retained root may still be attached to the old container, and Android refuses to add a
        // view that already has a parent, so it is detached first.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null)
                parent.removeView(mRootView);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_restlist, container, false);
            mRestList=mRootView.findViewById(R.id.frRestList);
            refreshList(Michelin.query,0);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume, right after the list is built, is skipped. Later resumes redraw the
        // rows so they show model changes made while the fragment was paused.
        if(mRestList!=null && !mFirstResume )
            mRestList.invalidateViews();
        mFirstResume=false;
    }

    private void refreshList(MichQuery query,int position) {
        mQuery=query;
        // A null query clears the existing array adapter rather than replacing it.
        if (query==null) {
            ListAdapter a = mRestList.getAdapter();
            if(a instanceof ArrayAdapter)
                   ((ArrayAdapter) a).clear();
        }
        else
            mRestList.setAdapter(new ArrayAdapter<Restaurant>(getActivity(),R.layout.restlist_item,query.getResult()){
                @SuppressLint("ViewHolder")
				@NonNull
                @Override
                public View getView(final int position,View convertView, @NonNull ViewGroup parent ){
                    View root;
                    RestListItemControls ctls;
                    // Rows are recycled. A new row gets fresh controls stored in its tag, a
                    // recycled row reuses its controls, and either way setRestaurant rebinds the
                    // row to this position's item.
                    if(convertView==null ) {
                        root=getActivity().getLayoutInflater().inflate(R.layout.restlist_item, null);
                        ctls=new RestListItemControls(RestListFragment.this,root);
                        root.setTag(ctls);
                    }else{
                        root=convertView;
                        ctls=(RestListItemControls) root.getTag();
                    }
                    final Restaurant cur = getItem(position);
                    ctls.setRestaurant(cur,mQuery);

                    return root;
                }
            });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        MichQuery.saveToState(outState, Michelin.query);
        outState.putParcelable(SCROLLY, mRestList.onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Any exception here is swallowed, leaving the list as onCreateView built it.
        try {
            MichQuery.loadFromState(savedInstanceState);
            refreshList(Michelin.query, 0);
            mRestList.onRestoreInstanceState(savedInstanceState.getParcelable(SCROLLY));
        }catch (Exception e){
        }
    }
}
