/*
 * A home-screen title bar that only inflates its layout through the ContentView annotation and
 * adds no behaviour beyond the base fragment's view setup.
 */
package net.bririvan.logistics.fragment.homepage;

import android.os.Bundle;
import android.view.View;

import net.bririvan.logistics.R;
import net.bririvan.logistics.base.BaseFragment;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.fragment_homepage_title)
public class HomePageTitleFragment extends BaseFragment {
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
