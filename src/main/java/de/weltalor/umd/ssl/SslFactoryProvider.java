package de.weltalor.umd.ssl;

import android.content.Context;

import de.weltalor.umd.activity.helper.AndroidHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Provider fuer eine SSLSocketFactory, die SSL-Vorgaenge durchfuehren kann.
 */
public class SslFactoryProvider {

  /**
   * Synchronisiert Lese- und Schreibzugriff auf
   * die SocketFactory.
   */
  private final Lock lock;

  /**
   * Die bevorzugte SSLSocketFactory fuer alle weiteren HTTP-Internet-Zugriffe.
   */
  private volatile SSLSocketFactory socketFactory;

  public static SslFactoryProvider getInstance() {
    return SslFactoryHolder.INSTANCE;
  }

  /**
   * Privater Konstruktor (Singleton).
   */
  private SslFactoryProvider() {
    this.lock = new ReentrantLock();
  }

  /**
   * Fuehrt je nach Umgebung das Laden
   * der SSL-Factory synchron oder asynchron durch.
   *
   * @param context Umgebung, in der die Provider geladen werden sollen.
   * 				Bei <code>null</code> wird nichts geladen.
   * @param isRunAsync Laden wird in eigenem Thread
   * 				ausgefuehrt, sonst im aufrufenden Thread.
   */
  private void loadSocketFactory(final Context context,
														     final boolean isRunAsync) {
		// The unlocked check relies on socketFactory being volatile. The locked recheck inside the
		// Runnable keeps the factory from being created twice.
		if (context != null && this.socketFactory == null) {
			Runnable managerCreator = new Runnable() {
				@Override
				public void run() {
					// lock barrieren
					lock.lock();

					try {
						if (socketFactory == null) {
							// SocketFactory erstellen
							socketFactory =
								AndroidHelper.createLenientSocketFactory(context);
					  }
					} finally {
						// lock aufheben.
						lock.unlock();
					}
				}
			};

			Thread
					managerThread =
					new Thread(managerCreator);

			// run() executes the Runnable in the calling thread; no thread is started.
			if (isRunAsync) {
				// in eigenem Thread
				managerThread.start();
			}
			else {
				// mit aufrufendem Thread
				managerThread.run();
			}
		}
	}

	/**
	 * Returns null when context is null and no factory exists yet. Blocks while an asynchronous
	 * prefetch holds the lock.
	 */
	public SSLSocketFactory getSocketFactory(Context context) {
		// lock barrieren
		this.lock.lock();

		try {

			if (this.socketFactory == null) {
				// Runs synchronously while this lock is held. The Runnable takes the lock again,
				// which works because ReentrantLock is reentrant.
				loadSocketFactory(context, /* isRunAsync */ false);
			}

			return this.socketFactory;

		} finally {
			// lock aufheben.
			this.lock.unlock();
		}
	}

	/**
	 * Erstellt die SocketFactory asynchron in einem eigenen Thread.
	 * Der aufrufende Thread kehrt sofort zurueck und ist nicht mit dem
	 * Erstellungsvorgang beschaeftigt.
	 * @param context  Context der App.
	 */
	public void prefetchSocketFactory(Context context) {
		// Does nothing if context is null or the factory already exists.
		this.loadSocketFactory(context, /* isRunAsync */ true);
	}

	/**
	 * Haelt die Singleton-Instanz.
	 */
	private static final class SslFactoryHolder {
		public static final SslFactoryProvider INSTANCE =
			new SslFactoryProvider();
	}
}
