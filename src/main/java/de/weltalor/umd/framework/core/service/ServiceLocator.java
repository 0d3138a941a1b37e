/*
 * Single access point that hands out one shared implementation for each of eight service
 * interfaces. All implementations are created eagerly in static initializers when the class is
 * first used. Every getter returns the same object on each call, so any state a service keeps is
 * shared by all callers.
 */
package de.weltalor.umd.framework.core.service;

import de.weltalor.umd.account.manager.AccountManager;
import de.weltalor.umd.framework.core.service.account.AccountRepository;
import de.weltalor.umd.f.b.c.g.connectivity.ConnectivityChecker;
import de.weltalor.umd.f.b.c.g.connectivity.PushReferenceChecker;
import de.weltalor.umd.f.b.c.d.data.DataRepository;
import de.weltalor.umd.f.b.c.d.data.FunctionTestProcessService;
import de.weltalor.umd.dialog.AlertDialogService;
import de.weltalor.umd.dialog.DialogProvider;
import de.weltalor.umd.f.b.c.f.notification.NotificationHelper;
import de.weltalor.umd.f.b.c.f.notification.NotificationService;
import de.weltalor.umd.f.b.c.i.sensor.SensorProcessService;
import de.weltalor.umd.f.b.c.i.sensor.SensorRepository;
import de.weltalor.umd.f.b.c.h.state.PushReferenceUpdater;
import de.weltalor.umd.f.b.c.h.state.StateListener;
import de.weltalor.umd.f.b.c.e.support.SupportLogService;
import de.weltalor.umd.f.b.c.e.support.SupportLogger;

public final class ServiceLocator {

  /**
   * This is created before the static fields below are set. That is harmless because the
   * constructor touches none of them.
   */
  public static final ServiceLocator instance = new ServiceLocator();
  /**
   * If any of these constructors throws, the whole class initialization fails and every getter
   * becomes unusable.
   */
  private static final SupportLogger supportLogger = new SupportLogService();
  private static final SensorRepository sensorRepository = new SensorProcessService();
  private static final DataRepository dataRepository = new FunctionTestProcessService();
  private static final AccountRepository accountRepository = new AccountManager();
  private static final DialogProvider dialogProvider = new AlertDialogService();
  private static final ConnectivityChecker connectivityChecker = new PushReferenceChecker();
  private static final NotificationHelper notificationHelper = new NotificationService();
  private static final StateListener stateListener = new PushReferenceUpdater();

  /**
   * Private, so instance is the only ServiceLocator.
   */
  private ServiceLocator() {
  }

  public final AccountRepository getAccountRepository() {
    return accountRepository;
  }

  public final DialogProvider getDialogProvider() {
    return dialogProvider;
  }

  public final DataRepository getDataRepository() {
    return dataRepository;
  }

  public final NotificationHelper getNotificationHelper() {
    return notificationHelper;
  }

  public final ConnectivityChecker getConnectivityChecker() {
    return connectivityChecker;
  }

  public final StateListener getStateListener() {
    return stateListener;
  }

  public final SensorRepository getSensorRepository() {
    return sensorRepository;
  }

  public final SupportLogger getSupportLogger() {
    return supportLogger;
  }
}
