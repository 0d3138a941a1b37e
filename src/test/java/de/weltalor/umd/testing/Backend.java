package de.weltalor.umd.testing;

import org.junit.rules.ExternalResource;

import java.net.BindException;

import backend.BackendStandIn;

/** Runs the backend stand-in around each test; the accounts it knows are given as "accountID:activationCode[:plate]". */
public class Backend extends ExternalResource {

	public final BackendStandIn standIn;

	public Backend(String... accounts) {
		standIn = new BackendStandIn(accounts);
	}

	@Override
	protected void before() throws Exception {
		// another test run on this machine may hold the stand-in's port for a while: wait for it, at most 3 minutes
		long end = System.nanoTime() + 180_000_000_000L;
		while (true) {
			try {
				standIn.start();
				return;
			} catch (BindException busy) {
				if (System.nanoTime() > end) {
					throw busy;
				}
				Thread.sleep(200);
			}
		}
	}

	@Override
	protected void after() {
		standIn.stop();
	}
}
