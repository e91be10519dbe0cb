package ro.daldatix.zerotosixty.ui.gallery;

import androidx.fragment.app.Fragment;

import ro.daldatix.zerotosixty.R;

/**
 * The search by car: year, make, model and trim pickers, handled by MainActivity.
 */
public class SearchCarFragment extends Fragment {

    public SearchCarFragment()
    {
        super(R.layout.fragment_search_car);
    }
}
