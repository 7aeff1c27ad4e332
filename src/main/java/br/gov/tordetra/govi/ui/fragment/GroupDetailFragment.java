/*
 * Shows a group's details in views that already belong to the host activity, and lets the user
 * join or leave the group and mute or unmute it. onCreateView takes the group name from the intent
 * extra "nome", loads the details and the cached subscription through the services, fills the
 * views and wires the buttons. Each button opens a confirmation from getSubscriptionBuilder or
 * getMuteBuilder. On success, that dialog's yes handler swaps the icon and flips the flag on the
 * shared groupSubscription object, so the next dialog asks the opposite question.
 */
package br.gov.tordetra.govi.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.gov.tordetra.govi.R;
import br.gov.tordetra.govi.exceptions.GoviAPIExceptionPrivateGroup;
import br.gov.tordetra.govi.model.Group;
import br.gov.tordetra.govi.model.GroupSubscription;
import br.gov.tordetra.govi.service.GoviGroupService;
import br.gov.tordetra.govi.service.GoviGroupSubscriptionService;
import br.gov.tordetra.govi.ui.activity.GroupPersonActivity;
import br.gov.tordetra.govi.ui.helper.DrawableHelper;
import br.gov.tordetra.govi.ui.helper.ErrorHelper;

public class GroupDetailFragment extends Fragment{

	private static final String TAG = GroupDetailFragment.class.getCanonicalName();
	/**
	 * These empty objects stay in use when the intent has no "nome" extra; otherwise onCreateView
	 * replaces both before wiring the buttons.
	 */
	private Group group = new Group();
	private GroupSubscription groupSubscription  = new GroupSubscription();
	protected FragmentActivity mActivity;


	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity	= (FragmentActivity) activity;
		Log.d(GroupDetailFragment.TAG, "onAttach activity");
	}
	
	@SuppressLint("MissingSuperCall")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity host is stored, and the cast assumes it is a FragmentActivity; every
		// later view lookup and dialog goes through this field.
		if (context instanceof Activity){
			this.mActivity	= (FragmentActivity) context;
		}
		Log.d(GroupDetailFragment.TAG, "onAttach context");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// This runs after attach, so mActivity is set. The group name comes from the extra of the
		// intent that started the host.
		Intent previousIntent = mActivity.getIntent();
		Bundle parameter      = previousIntent.getExtras();
		
		if(parameter.get("nome") != null){
			String groupName = parameter.get("nome").toString();
			// Only the name is known at this point; getGroupDetail gets this skeleton group and
			// returns the detailed group that replaces it.
			this.group = new Group(groupName,"","");
			
			GoviGroupService goviGroupService = new GoviGroupService(this.getContext().getApplicationContext(), getResources());
			this.group = goviGroupService.getGroupDetail(this.group);
			
			GoviGroupSubscriptionService goviGroupSubscriptionService = new GoviGroupSubscriptionService(this.getContext().getApplicationContext(), getResources());
			// The subscription comes from the service's cache, not a fresh request, and it decides
			// which buttons appear below.
			this.groupSubscription    = goviGroupSubscriptionService.getCachedGroupSubscription(this.group);
		}
		// The views are looked up on the host activity rather than on an inflated layout, so they
		// must already be in its content view.
		TextView name = (TextView) mActivity.findViewById(R.id.group_name);
		name.setText(this.group.getName());
		TextView description = (TextView) mActivity.findViewById(R.id.group_description);
		description.setText(this.group.getDescription());
		TextView manager = (TextView) mActivity.findViewById(R.id.group_manager);
		manager.setText(this.group.getManager());
		
		
		LinearLayout persons = (LinearLayout) mActivity.findViewById(R.id.group_persons_bar);
		persons.setOnClickListener( new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent nextIntent = new Intent(v.getContext(),GroupPersonActivity.class);
				// Passes the group name under the same "nome" key that this screen was opened
				// with.
				nextIntent.putExtra("nome", group.getName());
				startActivity(nextIntent);
			}
		});

		final ImageButton silenceButton = (ImageButton) this.mActivity.
				findViewById(R.id.groupMuteButton);

		// The mute button exists only for subscribed groups; for other groups it is GONE, so it
		// takes no space.
		if (groupSubscription.isSubscribed()) {
			SharedPreferences sharedPreferences = getContext().getSharedPreferences("profile_info",Context.MODE_PRIVATE);
			// Push counts as allowed when the "profile_info" preferences lack the key. When push
			// is not allowed, the button is INVISIBLE and the click handler below does nothing.
			final boolean allowed_push = sharedPreferences.getBoolean("allowed_push", true);
			if (allowed_push) {
				if (groupSubscription.isMuted()) {
					silenceButton.setImageDrawable(DrawableHelper.getDrawableGovi(getContext(), R.drawable.ic_notifications_off_blue_24dp));
				} else {
					silenceButton.setImageDrawable(DrawableHelper.getDrawableGovi(getContext(),R.drawable.ic_notifications_blue_24dp));
				}
			} else {
				silenceButton.setVisibility(View.INVISIBLE);
			}
			
			silenceButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(allowed_push){
						AlertDialog.Builder muteAlert = getMuteBuilder(groupSubscription);
						muteAlert.create().show();
					}
				}
			});
		}else{
			silenceButton.setVisibility(View.GONE);
		}
		


		final ImageButton subscribeButton = (ImageButton) this.mActivity.
				findViewById(R.id.groupSubscribeButton);
		// A mandatory subscription can't be changed, so the button is hidden but keeps its space;
		// otherwise the icon shows the current state.
		if(groupSubscription.isMandatory()){
			subscribeButton.setVisibility(View.INVISIBLE);
		}else if(groupSubscription.isSubscribed()){
			subscribeButton.setImageDrawable(DrawableHelper.getDrawableGovi(getContext(), R.drawable.ic_turned_in_blue_24dp));
		}else{
			subscribeButton.setImageDrawable(DrawableHelper.getDrawableGovi(getContext(), R.drawable.ic_turned_in_not_blue_24dp));
		}
		
		subscribeButton.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {
				if( !groupSubscription.isMandatory() ){
					AlertDialog.Builder mensagem_subscription = getSubscriptionBuilder(groupSubscription);
					mensagem_subscription.create().show();
				}
			}

		});


		// The fragment's content comes from the host activity's layout, so the base class's view
		// is returned unchanged.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@NonNull
	private AlertDialog.Builder getSubscriptionBuilder(GroupSubscription groupSubscription){

		String mensagem = "";
		final String erro;
		
		// The title and error text follow the state at the moment the dialog is built; erro is
		// final so the anonymous listener can read it.
		if(groupSubscription.isSubscribed()){
			mensagem = "Deseja sair do grupo?";
			erro = "Falha ao sair de grupo. Favor verificar conexão Internet.";
		}else{
			mensagem = "Deseja se inscrever no grupo?";
			erro = "Falha ao entrar no grupo. Favor verificar conexão Internet.";				
		}		
		
		// This final alias is the same object as the groupSubscription field, so flipping it on
		// success is seen by later button clicks.
		final GroupSubscription subscription = groupSubscription;
		AlertDialog.Builder subscription_builder = new AlertDialog.Builder(mActivity);
		subscription_builder.setTitle(mensagem);				
		subscription_builder.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				GoviGroupSubscriptionService service = new GoviGroupSubscriptionService(getContext(), getResources());

				try{
					boolean result = false;
					int icon = 0;
					// A new subscription built from the group is sent with false to leave when
					// subscribed and true to join otherwise. icon holds the drawable for the state
					// after success.
					if(subscription.isSubscribed()){						
						GroupSubscription aux = new GroupSubscription(group);  
						result = service.subscribeGroup(aux,false);
						icon = R.drawable.ic_turned_in_not_blue_24dp;
					}else{
						GroupSubscription aux = new GroupSubscription(group);  
						result = service.subscribeGroup(aux,true);
						icon = R.drawable.ic_turned_in_blue_24dp;
					}					
					
					// On a true result, the icon and the local flag both move to the new state. On
					// false, the prepared error text is shown and nothing changes.
					if(result){						
						ImageButton button = (ImageButton) mActivity.findViewById(R.id.groupSubscribeButton);
						
						button.setImageDrawable(DrawableHelper.getDrawableGovi(getContext(), icon));
						
						subscription.setSubscribed(!subscription.isSubscribed());
					}else{
						ErrorHelper.messageBox(mActivity, erro);
					}
				}catch (GoviAPIExceptionPrivateGroup pgexp) {
					// A private group is reported with the exception's own message. The dialog is
					// dismissed after each outcome.
					ErrorHelper.messageBox(mActivity, pgexp.getMessage());
				}  
				
				dialog.dismiss();				
			}
		});
		subscription_builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		
		return subscription_builder;
	}
	
	@NonNull
	private AlertDialog.Builder getMuteBuilder(GroupSubscription groupSubscription){
		
		String mutePrompt = "";
		final String erro;
		if(groupSubscription.isMuted()){
			mutePrompt = "Deseja ativar notificação do grupo?";
			erro = "Falha ao ativar notificação de grupo. Favor verificar conexão Internet.";
		}else{
			mutePrompt = "Deseja silenciar grupo?";
			erro = "Falha ao silenciar grupo. Favor verificar conexão Internet.";				
		}				
		
		final GroupSubscription subscription =groupSubscription;
		AlertDialog.Builder mute_builder = new AlertDialog.Builder(mActivity);
		mute_builder.setTitle(mutePrompt);				
		mute_builder.setPositiveButton(android.R.string.yes, new Dialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				GoviGroupSubscriptionService service = 
						new GoviGroupSubscriptionService(getContext(), getResources());
				
				boolean result = false;
				int icon = 0;
				// notifyGroup gets the cached subscription with true to turn notifications back on
				// when muted and false to silence them.
				if(subscription.isMuted()){
					result = service.notifyGroup(service.getCachedGroupSubscription(group),true);
					icon = R.drawable.ic_notifications_blue_24dp;
				}
				else{
					result = service.notifyGroup(service.getCachedGroupSubscription(group),false);
					icon = R.drawable.ic_notifications_off_blue_24dp;
				}
				
				// Only a true result swaps the icon and flips muted on the shared object;
				// otherwise the error text is shown.
				if(result){						
					ImageButton button = (ImageButton) mActivity.findViewById(R.id.groupMuteButton);
					button.setImageDrawable(DrawableHelper.getDrawableGovi(getContext(), icon));
					
					subscription.setMuted(!subscription.isMuted());
				}else{
					ErrorHelper.messageBox(mActivity, erro);
				}  
				
				dialog.dismiss();				
			}
		});
		mute_builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		
		return mute_builder;
	}
	
}
