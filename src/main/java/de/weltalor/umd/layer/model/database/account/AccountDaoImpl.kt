/*
 * Gives callers blocking access to the account DAO that ServiceLocator.data.database.accountDao()
 * returns. Each method runs the query on Dispatchers.Default inside runBlocking, so the calling
 * thread waits until the query finishes and gets a plain value back. A null list result becomes an
 * empty list. When a single-account lookup or an insert yields null, the method throws
 * MessageException naming the key it used. No state is held here, and each call fetches the inner
 * DAO again.
 */
package de.weltalor.umd.layer.model.database.account

import de.weltalor.umd.core.ServiceLocator
import de.weltalor.umd.support.exception.MessageException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class AccountDaoImpl: AccountDao {

    /**
     * The result of withContext is the return value of runBlocking, so the count is passed through
     * unchanged.
     */
    override fun countUserAccounts(): Int = runBlocking {
        return@runBlocking withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().countUserAccounts()
        }
    }

    override fun getUserAccounts(): List<Account> = runBlocking {
        val res = withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().getUserAccounts()
        }

        // A null from the inner DAO becomes a new empty ArrayList, so callers can iterate without
        // a null check.
        return@runBlocking res ?: ArrayList()
    }

    override fun existsByAccountId(accountID: String): Boolean = runBlocking {
        return@runBlocking withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().existsByAccountId(accountID)
        }
    }

    override fun insertAccount(account: Account): Long = runBlocking {
        val res = withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().insertAccount(account)
        }

        // A null row id becomes an exception; for an account whose accountId is A1, the message
        // reads "AccountDAO: Unable to insert with A1".
        if(res == null) throw MessageException("AccountDAO: Unable to insert with " + account.accountId)
        return@runBlocking res
    }

    override fun countSubAccountsByMainSid(mainSid: Long): Int = runBlocking {
        val res = withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().countSubAccountsByMainSid(mainSid)
        }

        // Unlike the list methods, this count has no null fallback and is returned as is.
        return@runBlocking res
    }

    override fun findAccountBySid(sid: Long): Account = runBlocking {
        val res = withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().findAccountBySid(sid)
        }

        // A missing row throws rather than returning null; sid 42 gives "AccountDAO: Unable to
        // getBySID with 42".
        if(res == null) throw MessageException("AccountDAO: Unable to getBySID with " + sid)
        return@runBlocking res
    }

    /**
     * No result is checked here, so only exceptions thrown by the inner DAO reach the caller.
     */
    override fun insertAccounts(accounts: List<Account>): Unit = runBlocking {
        return@runBlocking withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().insertAccounts(accounts)
        }
    }

    override fun getAccountsByMainSidAndType(mainSid: Long, type: AccountType): List<Account> = runBlocking {
        val res = withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().getAccountsByMainSidAndType(mainSid, type)
        }

        return@runBlocking res?: ArrayList()
    }

    override fun getAccountsByType(type: AccountType): List<Account> = runBlocking {
        val res = withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().getAccountsByType(type)
        }

        return@runBlocking res?: ArrayList()
    }

    override fun updateAccount(account: Account): Unit = runBlocking {
        return@runBlocking withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().updateAccount(account)
        }
    }

    override fun existsActiveAlias(guestAccountAlias: String): Boolean = runBlocking {
        return@runBlocking withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().existsActiveAlias(guestAccountAlias)
        }
    }

    /**
     * Both alias checks pass the alias straight through, so the inner DAO alone decides what
     * counts as active or inactive.
     */
    override fun existsInactiveAlias(guestAccountAlias: String): Boolean = runBlocking {
        return@runBlocking withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().existsInactiveAlias(guestAccountAlias)
        }
    }

    override fun findAccountByAccountId(accountID: String): Account = runBlocking {
        val res = withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().findAccountByAccountId(accountID)
        }

        // This lookup throws on absence, so callers that only need a yes or no can use
        // existsByAccountId instead.
        if(res == null) throw MessageException("AccountDAO: Unable to get with " + accountID)
        return@runBlocking res
    }

    override fun findAccountByAlias(guestAccountAlias: String): Account = runBlocking {
        val res = withContext(Dispatchers.Default) {
            ServiceLocator.data.database.accountDao().findAccountByAlias(guestAccountAlias)
        }

        if(res == null) throw MessageException("AccountDAO: Unable to getByAlias with " + guestAccountAlias)
        return@runBlocking res
    }
}
