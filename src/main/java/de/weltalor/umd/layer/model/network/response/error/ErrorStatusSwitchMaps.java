/*
 * Lookup tables turn ordinals of the RequestType and ErrorStatus enums into small case numbers for
 * switch statements. Each array is sized to its enum's values().length and filled once in the
 * static initializer, indexed by ordinal() and holding numbers that run from 1 upward without
 * gaps. A slot that is not assigned keeps the default 0, a number none of the tables uses, so
 * constants left out of a table never match a numbered case. The eight ErrorStatus tables each
 * list their own subset in their own order, so one constant can carry different numbers:
 * UNAUTHORIZED is 3 in the first table, 2 in the next and 1 in the third.
 */
package de.weltalor.umd.layer.model.network.response.error;

import de.weltalor.umd.layer.model.network.request.RequestType;

/**
 * Ordinal lookup tables used by switch statements over RequestType and ErrorStatus.
 *
 */
public final class ErrorStatusSwitchMaps {
    /**
     * Sized from RequestType.values(), so constants added to that enum still fit and read 0 until
     * a number is assigned below.
     */
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType = new int[RequestType.values().length];
    /**
     * These fields have no initializer; as static finals each must be assigned exactly once in the
     * static block below.
     */
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus;
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$;
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$;
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$;
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$;
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$;
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$;
    public static final int[] $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$;

    static {
        // Entries are keyed by ordinal(), so the enum's declaration order decides which slot gets
        // which number; the ten constants here receive 1 to 10 in the order listed.
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.REGISTER_SMARTPHONE.ordinal()] = 1;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.SEND_CAR_LICENSE_PLATE.ordinal()] = 2;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.SEND_FUNCTION_TEST_EMERGENCY_MESSAGE.ordinal()] = 3;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.SEND_EMERGENCY_MESSAGE.ordinal()] = 4;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.GET_PUSH_MESSAGES.ordinal()] = 5;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.UPDATE_PUSH_REFERENCE.ordinal()] = 6;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.REGISTER_SENSOR.ordinal()] = 7;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.RETRIEVE_GUEST_ACCOUNTS.ordinal()] = 8;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.DELETE_GUEST_ACCOUNT.ordinal()] = 9;
        $SwitchMap$de$gdv$umd$layer$model$network$request$RequestType[RequestType.CREATE_GUEST_ACCOUNT.ordinal()] = 10;
        // Every ErrorStatus table is allocated at the enum's full length, so indexing any
        // constant's ordinal stays in bounds even for constants a table leaves out.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus = new int[ErrorStatus.values().length];
        // The local variables only hold enum constants for reuse in later tables; each table keeps
        // its own number for the same ordinal.
        ErrorStatus permissionDenied = ErrorStatus.PERMISSION_DENIED;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus[permissionDenied.ordinal()] = 1;
        ErrorStatus accessRefused = ErrorStatus.ACCESS_REFUSED;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus[accessRefused.ordinal()] = 2;
        ErrorStatus unauthorized = ErrorStatus.UNAUTHORIZED;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus[unauthorized.ordinal()] = 3;
        ErrorStatus technicalProblem = ErrorStatus.TECHNICAL_PROBLEM;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus[technicalProblem.ordinal()] = 4;
        ErrorStatus invalidJson = ErrorStatus.INVALID_JSON;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus[invalidJson.ordinal()] = 5;
        ErrorStatus missingParameter = ErrorStatus.MISSING_PARAMETER;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus[missingParameter.ordinal()] = 6;
        // Seven entries; ACCOUNT_ALREADY_EXISTS appears in this table only.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus[ErrorStatus.ACCOUNT_ALREADY_EXISTS.ordinal()] = 7;
        // Same constants as the first table without ACCOUNT_ALREADY_EXISTS, but UNAUTHORIZED
        // becomes 2 and ACCESS_REFUSED 3, the reverse of the first table.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$ = new int[ErrorStatus.values().length];
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$[permissionDenied.ordinal()] = 1;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$[unauthorized.ordinal()] = 2;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$[accessRefused.ordinal()] = 3;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$[technicalProblem.ordinal()] = 4;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$[invalidJson.ordinal()] = 5;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$[missingParameter.ordinal()] = 6;
        // Four entries; PERMISSION_DENIED and MISSING_PARAMETER are absent here and read 0.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$ = new int[ErrorStatus.values().length];
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$[unauthorized.ordinal()] = 1;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$[accessRefused.ordinal()] = 2;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$[technicalProblem.ordinal()] = 3;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$[invalidJson.ordinal()] = 4;
        // Eight entries, including the device-related constants DEVICE_NOT_ALLOWED, MODEL_UNKNOWN
        // and MANUFACTURER_UNKNOWN, with UNAUTHORIZED last at 8.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$ = new int[ErrorStatus.values().length];
        ErrorStatus deviceNotAllowed = ErrorStatus.DEVICE_NOT_ALLOWED;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$[deviceNotAllowed.ordinal()] = 1;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$[technicalProblem.ordinal()] = 2;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$[invalidJson.ordinal()] = 3;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$[missingParameter.ordinal()] = 4;
        ErrorStatus modelUnknown = ErrorStatus.MODEL_UNKNOWN;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$[modelUnknown.ordinal()] = 5;
        ErrorStatus manufacturerUnknown = ErrorStatus.MANUFACTURER_UNKNOWN;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$[manufacturerUnknown.ordinal()] = 6;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$[accessRefused.ordinal()] = 7;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$[unauthorized.ordinal()] = 8;
        // Only two entries, ACCESS_DENIED 1 and UNAUTHORIZED 2; every other constant reads 0.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$ = new int[ErrorStatus.values().length];
        ErrorStatus accessDenied = ErrorStatus.ACCESS_DENIED;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$[accessDenied.ordinal()] = 1;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$[unauthorized.ordinal()] = 2;
        // The same four constants as the table filled with 1 to 4 above, except INVALID_JSON is 3
        // and TECHNICAL_PROBLEM 4, swapped relative to it.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$ = new int[ErrorStatus.values().length];
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$[unauthorized.ordinal()] = 1;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$[accessRefused.ordinal()] = 2;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$[invalidJson.ordinal()] = 3;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$[technicalProblem.ordinal()] = 4;
        // Starts with the same four numbers as the previous table, then adds MISSING_PARAMETER as
        // 5 and MALFORMED_PARAMETER, which no other table lists, as 6.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$ = new int[ErrorStatus.values().length];
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$[unauthorized.ordinal()] = 1;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$[accessRefused.ordinal()] = 2;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$[invalidJson.ordinal()] = 3;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$[technicalProblem.ordinal()] = 4;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$[missingParameter.ordinal()] = 5;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$[ErrorStatus.MALFORMED_PARAMETER.ordinal()] = 6;
        // The largest table, 14 entries numbered without gaps; REGISTRATION_TIMESPAN,
        // COMPANY_MISMATCH, MOBILE_NUMBER, COMPANY_UNKNOWN and INVALID_DEVICE_CLASS appear nowhere
        // else.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$ = new int[ErrorStatus.values().length];
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[ErrorStatus.REGISTRATION_TIMESPAN.ordinal()] = 1;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[ErrorStatus.COMPANY_MISMATCH.ordinal()] = 2;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[accessDenied.ordinal()] = 3;
        // UNAUTHORIZED is 4 here, while in the two-entry table above it is 2 and in three tables
        // it is 1.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[unauthorized.ordinal()] = 4;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[ErrorStatus.MOBILE_NUMBER.ordinal()] = 5;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[accessRefused.ordinal()] = 6;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[deviceNotAllowed.ordinal()] = 7;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[invalidJson.ordinal()] = 8;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[ErrorStatus.COMPANY_UNKNOWN.ordinal()] = 9;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[technicalProblem.ordinal()] = 10;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[missingParameter.ordinal()] = 11;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[manufacturerUnknown.ordinal()] = 12;
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[modelUnknown.ordinal()] = 13;
        // The last entry, 14; PERMISSION_DENIED, ACCOUNT_ALREADY_EXISTS and MALFORMED_PARAMETER
        // are not set here and keep 0.
        $SwitchMap$de$gdv$umd$layer$model$network$response$error$ErrorStatus$$$$$$$[ErrorStatus.INVALID_DEVICE_CLASS.ordinal()] = 14;
    }
}
