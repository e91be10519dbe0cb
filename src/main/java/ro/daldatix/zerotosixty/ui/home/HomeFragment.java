package ro.daldatix.zerotosixty.ui.home;

import androidx.fragment.app.Fragment;

import ro.daldatix.zerotosixty.R;

/**
 * The estimation screen. MainActivity reads and fills its views, and the pickers and the new
 * calculation button reach MainActivity through android:onClick.
 */
public class HomeFragment extends Fragment {

    public HomeFragment()
    {
        super(R.layout.fragment_home);
    }
}
