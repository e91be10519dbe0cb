package ro.daldatix.zerotosixty.ui.gallery;

import androidx.fragment.app.Fragment;

import ro.daldatix.zerotosixty.R;

/**
 * The search by 0-60 time. MainActivity reads the time and fills the list of cars.
 */
public class SearchTimeFragment extends Fragment {

    public SearchTimeFragment()
    {
        super(R.layout.fragment_search_time);
    }
}
