/*
 * Shows a dialog with the installed app version. The number given to newInstance goes into the
 * arguments bundle. onCreate reads it back to pick a dialog style and theme, and onCreateView
 * inflates the layout and fills its text with the version name from the package manager.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.gov.tordetra.govi.R;

public class AboutDialogFragment extends DialogFragment {
	
	private static final String TAG = SettingsFragment.class.getCanonicalName();

	int mNum;
	
	/**
	 * Create a new instance of AboutDialogFragment, providing "num"
	 * as an argument.
	 */
	static AboutDialogFragment newInstance(int num) {
	    // The value goes through setArguments so the framework can restore it when it recreates
	    // the fragment; onCreate reads it back and expects the bundle to be present.
	    AboutDialogFragment fragment = new AboutDialogFragment();

	    // Supply num input as an argument.
	    Bundle args = new Bundle();
	    args.putInt("num", num);
	    fragment.setArguments(args);

	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mNum = getArguments().getInt("num");

	    // Pick a style based on the num.
	    int style = DialogFragment.STYLE_NORMAL, theme = 0;
	    // The key is (num-1)%6. For example, num 3 gives 2 and STYLE_NO_FRAME, while num 1 gives
	    // 0, matches no case and keeps STYLE_NORMAL.
	    switch ((mNum-1)%6) {
	        case 1: style = DialogFragment.STYLE_NO_TITLE; break;
	        case 2: style = DialogFragment.STYLE_NO_FRAME; break;
	        case 3: style = DialogFragment.STYLE_NO_INPUT; break;
	        case 4: style = DialogFragment.STYLE_NORMAL; break;
	        case 5: style = DialogFragment.STYLE_NORMAL; break;
	        case 6: style = DialogFragment.STYLE_NO_TITLE; break;
	        case 7: style = DialogFragment.STYLE_NO_FRAME; break;
	        case 8: style = DialogFragment.STYLE_NORMAL; break;
	    }
	    // Same key as above: num 5 gives 4 and Theme_Holo, and num 6 gives 5 and
	    // Theme_Holo_Light_Dialog. Any other key leaves theme 0, and setStyle then picks a theme
	    // that suits the style.
	    switch ((mNum-1)%6) {
	        case 4: theme = android.R.style.Theme_Holo; break;
	        case 5: theme = android.R.style.Theme_Holo_Light_Dialog; break;
	        case 6: theme = android.R.style.Theme_Holo_Light; break;
	        case 7: theme = android.R.style.Theme_Holo_Light_Panel; break;
	        case 8: theme = android.R.style.Theme_Holo_Light; break;
	    }
	    setStyle(style, theme);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.home_settings_about_dialog, container, false);
		
		// default value
		String versionName = "-";
		// If the package lookup throws, the failure is only logged and the text shows the "-"
		// default.
		try {
			Context context = this.getContext().getApplicationContext();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			Log.w(AboutDialogFragment.TAG, "Failed to obtain version name.");
		}
		
		TextView aboutTextView = (TextView)view.findViewById(R.id.aboutDescription);
		aboutTextView.setText(String.format("Versão: %s\nSerpro - Serviço Federal de Processamento de Dados\nGovi Mobile\n",versionName));

		return view;		
	}

}
