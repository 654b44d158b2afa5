package com.ralrinex.org.events;

import com.ralrinex.org.Ralrinex;
import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.bdsclient.environments.BDSClientEnvironments;

public class RalrinexEventController {
	private static BDSClientController instance;
	
	private RalrinexEventController() {
		
	}
	
	/**
	 * The endpoint comes from Ralrinex' environment and server version at call time, so Ralrinex
	 * must be configured before this runs; calling again replaces the shared instance.
	 */
	public static BDSClientController init(int batchSize , long sendingTriggerTimeout){		
		String endpoint =  Ralrinex.getEnvironment() + "/" + Ralrinex.getServerVersion()  + "/events";
				
		instance = BDSClientController.init(Ralrinex.getContext() ,
				BDSClientEnvironments.PRO.setUrl(endpoint),
				Ralrinex.getAppId(),
				Ralrinex.getAppId(),
				batchSize , sendingTriggerTimeout);
		
		// This reads the app id back from the controller after init, so the header matches what
		// the controller was built with.
		instance.getCustomHeaders().put("Ralrinex-App-Id", instance.getAppId());
		instance.setEventSerializer(new RalrinexEventSerializer());
		return instance;
	}
	
	public static BDSClientController getInstance(){
		return instance;
	}
}
