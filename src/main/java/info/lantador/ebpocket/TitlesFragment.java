/*
 * List fragment that shows the word list held in EBPocket's static adapter and turns on fast
 * scrolling, attaching the adapter in onActivityCreated once the hosting activity exists.
 */
package info.lantador.ebpocket;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

public class TitlesFragment extends ListFragment {

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(EBPocket.mWordAdapter);
        getListView().setFastScrollEnabled(true);		// quick scroll
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
