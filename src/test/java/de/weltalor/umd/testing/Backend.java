package de.weltalor.umd.testing;

import org.junit.rules.ExternalResource;

import backend.BackendStandIn;

/** Runs the backend stand-in around each test; the accounts it knows are given as "accountID:activationCode[:plate]". */
public class Backend extends ExternalResource {

	public final BackendStandIn standIn;

	public Backend(String... accounts) {
		standIn = new BackendStandIn(accounts);
	}

	@Override
	protected void before() throws Exception {
		standIn.start();
	}

	@Override
	protected void after() {
		standIn.stop();
	}
}
