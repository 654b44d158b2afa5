/*
 * Maps three deployment environments to ingest URLs; setUrl changes the single shared enum
 * constant, so every user of it sees the new URL.
 */
package com.evsatix.bdsclient.environments;

public enum BDSClientEnvironments {
	INT("http://int.ingest.example/ingest/event"),
	PRE("https://pre.ingest.example/ingest/event"),
	PRO("https://ingest.example/ingest/event");	
	
	private String url;
	
	private BDSClientEnvironments(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public BDSClientEnvironments setUrl(String url) {
		this.url = url;
		return this;
	}
}
