/*
 * Keeps the signed-in user's state. Login is judged by whether a stored authorization string
 * exists, and the profile is fetched by the stored user id and pushed to observers through a
 * LiveData. A successful fetch writes the id back to SPUtil and the profile to DiStorage on a
 * DiExecutor task. At startup another task loads that cached profile into memory under a lock,
 * unless a profile is already set. Observers stay in ObserverLiveData's own list until
 * clearObservers removes them all.
 */
package com.pelsavio.xfj.profile

import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.profile.api.AccountApi
import com.pelsavio.xfj.profile.model.UserProfile
import org.ralvanix.di.library.cache.DiStorage
import org.ralvanix.di.library.executor.DiExecutor
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

object AccountManager {

    const val KEY_USER_ID = "user_id"
    private const val KEY_BOARDING_PASS = "authorization"

    /**
     * This is an in-memory copy of the authorization string that getBoardingPass fills from
     * SPUtil.
     */
    private var boardingPass: String? = null
    @Volatile
    private var isFetching: Boolean = false
    private var userProfile: UserProfile? = null
    private val lock = Any()
    private const val KEY_USER_PROFILE = "user_profile"
    private val profileLiveData = ObserverLiveData<UserProfile>()

    /**
     * This block runs once, when the object is first used, and reads the cache off the calling
     * thread. The null check under the lock keeps a profile that is already set from being
     * replaced by the older cached one.
     */
    init {
        DiExecutor.execute {
            val cache = DiStorage.getCache(KEY_USER_PROFILE) as UserProfile?
            synchronized(lock) {
                if (userProfile == null && cache != null) {
                    userProfile = cache
                }
            }
        }
    }

    private fun getBoardingPass(): String? {
        // A null or empty in-memory value triggers a reread, so a value stored after the first
        // call is picked up later.
        if (TextUtils.isEmpty(boardingPass)) {
            boardingPass = SPUtil.getString(KEY_BOARDING_PASS)
        }
        return boardingPass
    }

    /**
     * This reads SPUtil on every call instead of the cached boardingPass, so a removed value is
     * seen at once.
     */
    fun isLogin(): Boolean {
        val receiptFlow = SPUtil.getString(KEY_BOARDING_PASS)
        if (receiptFlow.isNullOrEmpty()) {
            return false
        } else {
            return true
        }
    }

    /**
     * The observer is registered before any request, so LiveData also hands it any value already
     * held. With no LifecycleOwner it is observed forever and stays until clearObservers or
     * removeObserver detaches it.
     */
    @Synchronized
    fun getUserProfile(lifecycleOwner: LifecycleOwner?, observer: Observer<UserProfile>) {
        if (lifecycleOwner == null) {
            profileLiveData.observeForever(observer)
        } else {
            profileLiveData.observe(lifecycleOwner, observer)
        }

        val userId = SPUtil.getString(KEY_USER_ID)
        // Without a stored user id no request is sent, and the observer receives nothing new.
        if (userId.isNullOrEmpty()) {
            return
        }
        val api = ApiFactory.create(AccountApi::class.java)



        // enqueue runs the call asynchronously, so @Synchronized covers only the registration and
        // the dispatch, not the reply.
        api.getUserProfileById(userId).enqueue(object: DiCallback<UserProfile> {
            override fun onSuccess(response: DiResponse<UserProfile>) {
                // A reply counts only if it reports success and carries data. Otherwise observers
                // receive null.
                if (response.successful() && response.data != null) {
                    userProfile = response.data
                    // postValue may be called from any thread, and LiveData delivers the value to
                    // observers on the main thread.
                    profileLiveData.postValue(userProfile)
                    saveUserProfile(userProfile)
                } else {
                    profileLiveData.postValue(null)
                    isFetching = false
                }
            }

            override fun onFailed(throwable: Throwable) {
                isFetching = false
                profileLiveData.postValue(null)
            }

        })

    }

    /**
     * A null profile is ignored. The id is stored right away so the next getUserProfile can use
     * it, while the cache write runs later on a DiExecutor task.
     */
    fun saveUserProfile(data: UserProfile?) {
        if (data != null) {
            SPUtil.putString(KEY_USER_ID, data.id)
            DiExecutor.execute(10) {
                DiStorage.saveCache(KEY_USER_PROFILE, data)
                isFetching = false
            }
        }
    }

    internal fun clearObservers() {
        profileLiveData.removeAllObservers()
    }

    /**
     * Records each observer once, so removeAllObservers can detach them, since LiveData offers no
     * public way to list its observers.
     */
    private class ObserverLiveData<T>: MutableLiveData<T>() {
        private val observers = ArrayList<Observer<in T>>()
        override fun observeForever(observer: Observer<in T>) {
            super.observeForever(observer)
            if (!observers.contains(observer)) {
                observers.add(observer)
            }
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            super.observe(owner, observer)
            if (!observers.contains(observer)) {
                observers.add(observer)
            }
        }

        // LiveData removes an owner's observer through this when the owner is destroyed, so the
        // list lets it go too.
        override fun removeObserver(observer: Observer<in T>) {
            super.removeObserver(observer)
            observers.remove(observer)
        }

        fun removeAllObservers() {
            // The loop walks a copy because removeObserver removes items from observers during the
            // loop, which would break iteration over the live list.
            observers.toList().forEach {
                removeObserver(it)
            }
            observers.clear()
        }
    }
}
