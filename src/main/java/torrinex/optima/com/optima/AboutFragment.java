/*
 * Shows the About screen: it inflates the layout, makes links in the policy text tappable, fills
 * in a fixed version label, and sets the activity title once the host activity exists.
 */
package torrinex.optima.com.optima;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView textLink = view.findViewById(R.id.textPolicyLink);
        TextView textVersion = view.findViewById(R.id.textView_version);
        
        // Without LinkMovementMethod, the links in the policy text are drawn but do nothing when
        // tapped.
        textLink.setMovementMethod(LinkMovementMethod.getInstance());
        textVersion.setText("1.9");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the host activity's onCreate has finished, so the title set here
        // replaces any title the activity set there.
        getActivity().setTitle(getString(R.string.title_about));
    }
}
