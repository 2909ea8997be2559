/*
 * Wraps the HomeApi requests of the home screens. For the data queries, a refused answer
 * (successful() false) and a network failure both end as null, so callers cannot tell them apart;
 * only switchAllDevice reports three outcomes. Nothing is kept in the ViewModel, so the result of
 * an earlier call never reaches observers of a later one.
 */
package com.pelsavio.xfj.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.xfj.group.model.GroupPage
import com.pelsavio.xfj.home.api.HomeApi
import com.pelsavio.xfj.home.model.Weather
import com.pelsavio.xfj.profile.model.UserProfile
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

/**
 * Each call starts its own request and returns a fresh LiveData that gets one value.
 */
class HomeViewModel : ViewModel() {

    /**
     * The profile, or null when the request was refused or failed.
     */
    fun queryProfile(): LiveData<UserProfile?> {
        val result = MutableLiveData<UserProfile?>()
        // A new API instance is created through ApiFactory on each call.
        ApiFactory.create(HomeApi::class.java).queryProfile().enqueue(object : DiCallback<UserProfile> {
            override fun onSuccess(response: DiResponse<UserProfile>) {
                // postValue can be called from any thread, so the callback thread does not matter,
                // and observers see the value on the main thread.
                result.postValue(if (response.successful()) response.data else null)
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(null)
            }
        })
        return result
    }

    /**
     * One page of the user's groups, or null when the request was refused or failed (callers
     * observe it as Observer<GroupPage>).
     */
    fun listUserGroup(pageIndex: Int, pageSize: Int): LiveData<GroupPage> {
        val result = MutableLiveData<GroupPage>()
        ApiFactory.create(HomeApi::class.java).listUserGroup(pageIndex, pageSize).enqueue(object : DiCallback<GroupPage> {
            override fun onSuccess(response: DiResponse<GroupPage>) {
                result.postValue(if (response.successful()) response.data else null)
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(null)
            }
        })
        return result
    }

    /**
     * The weather at the given place, or null when the request was refused or failed.
     */
    fun getWeatherAndAir(latitude: String, longitude: String): LiveData<Weather?> {
        val result = MutableLiveData<Weather?>()
        // Latitude comes first here, in the same order HomeActivity passes it.
        ApiFactory.create(HomeApi::class.java).getWeatherAndAir(latitude, longitude).enqueue(object : DiCallback<Weather> {
            override fun onSuccess(response: DiResponse<Weather>) {
                result.postValue(if (response.successful()) response.data else null)
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(null)
            }
        })
        return result
    }

    /**
     * Switches every device of the user on ("1") or off ("0"). Posts true on success, the server
     * msg on a refused request, false on a network failure.
     */
    fun switchAllDevice(status: String): LiveData<Any?> {
        val result = MutableLiveData<Any?>()
        ApiFactory.create(HomeApi::class.java).switchAllDevice(status).enqueue(object : DiCallback<Any> {
            override fun onSuccess(response: DiResponse<Any>) {
                // Callers tell the outcomes apart by value. true is success, false is a failure to
                // reach the server, and anything else is the refused response's msg.
                if (response.successful()) {
                    result.postValue(true)
                } else {
                    result.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                result.postValue(false)
            }
        })
        return result
    }
}
