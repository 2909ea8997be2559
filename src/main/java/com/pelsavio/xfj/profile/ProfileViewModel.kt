/*
 * Wraps account and device requests for the profile screens. Each method builds an API proxy
 * through ApiFactory, enqueues one asynchronous call and returns a fresh LiveData at once; that
 * LiveData receives a single result when the callback fires. Most methods return LiveData<Any>
 * with a three-way result: true for success, the response's msg when the response is not
 * successful, and false when the call itself fails, so observers must check the value's type.
 * Login, password login and register store the user id and the Authorization response header
 * through SPUtil, logout and cancellation blank them, and addUserSuggestion reads the stored id
 * back.
 */
package com.pelsavio.xfj.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.device.api.DeviceApi
import com.pelsavio.xfj.device.model.DevicePage
import com.pelsavio.xfj.profile.api.AccountApi
import com.pelsavio.xfj.profile.model.AppConfig
import com.pelsavio.xfj.profile.model.UserProfile
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse

class ProfileViewModel : ViewModel() {

    /**
     * On a successful response with non-null data, the id and token are saved before true is
     * posted, so an observer reacting to true can already read both keys from SPUtil.
     */
    fun login(tel: String, code: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).login(tel, code)
            .enqueue(object : DiCallback<UserProfile> {
                override fun onSuccess(response: DiResponse<UserProfile>) {
                    if (response.successful() && response.data != null) {
                        SPUtil.putString("user_id", response.data!!.id)
                        // The token is read from the Authorization response header rather than the
                        // UserProfile body. A successful response with null data takes the else
                        // branch and saves nothing.
                        SPUtil.putString("authorization", response.headers["Authorization"])
                        data.postValue(true)
                    } else {
                        // The response message replaces the Boolean here, so observers tell this
                        // case apart from the others by its type.
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    // The throwable is dropped, so a transport failure shows up only as false,
                    // with no message.
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * Follows the same flow and stores the same keys as login, but sends a password instead of a
     * code.
     */
    fun pwdLogin(tel: String, password: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).pwdLogin(tel, password)
            .enqueue(object : DiCallback<UserProfile> {
                override fun onSuccess(response: DiResponse<UserProfile>) {
                    if (response.successful() && response.data != null) {
                        SPUtil.putString("user_id", response.data!!.id)
                        SPUtil.putString("authorization", response.headers["Authorization"])
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * The response's Boolean is posted only when the response is successful and its data is
     * non-null. Every other case, including a network failure, collapses into false, so false
     * alone cannot tell a negative answer from an error.
     */
    fun checkTel(mobile: String): LiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        ApiFactory.create(AccountApi::class.java).checkTel(mobile)
            .enqueue(object : DiCallback<Boolean> {
                override fun onSuccess(response: DiResponse<Boolean>) {
                    val result = response.data
                    if (response.successful() && result != null)
                        data.postValue(result)
                    else
                        data.postValue(false)
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * No data is read from this response; only whether it was successful matters.
     */
    fun getSmsCode(tel: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).getSmsCode(tel).enqueue(object : DiCallback<Any> {
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful())
                    data.postValue(true)
                else
                    data.postValue(response.msg)
            }

            override fun onFailed(throwable: Throwable) {
                data.postValue(false)
            }
        })
        return data
    }

    /**
     * On success this leaves the same stored user id and token as login.
     */
    fun register(tel: String, code: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).register(tel, code)
            .enqueue(object : DiCallback<UserProfile> {
                override fun onSuccess(response: DiResponse<UserProfile>) {
                    if (response.successful() && response.data != null) {
                        SPUtil.putString("user_id", response.data!!.id)
                        SPUtil.putString("authorization", response.headers["Authorization"])
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * Only the success flag matters here. The stored user id and token are left untouched even
     * though the phone number changes.
     */
    fun updateTel(tel: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).updateTel(tel).enqueue(object : DiCallback<Any> {
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    data.postValue(true)
                } else {
                    data.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                data.postValue(false)
            }
        })
        return data
    }

    fun updateNickName(nickName: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).updateNickName(nickName)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    fun updateAddress(address: String): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).updateAddress(address)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * Both keys are cleared only after the response reports success; a rejected or failed request
     * leaves them stored.
     */
    fun cancellation(): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).cancellation().enqueue(object : DiCallback<Any> {
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    // Empty strings are written rather than the keys being removed, which is why
                    // addUserSuggestion checks isNullOrEmpty and not null alone.
                    SPUtil.putString("authorization", "")
                    SPUtil.putString("user_id", "")
                    data.postValue(true)
                } else {
                    data.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                data.postValue(false)
            }
        })
        return data
    }

    /**
     * Clears the same two keys as cancellation, again only on a successful response.
     */
    fun logout(): LiveData<Any> {
        val data = MutableLiveData<Any>()
        ApiFactory.create(AccountApi::class.java).logout().enqueue(object : DiCallback<Any> {
            override fun onSuccess(response: DiResponse<Any>) {
                if (response.successful()) {
                    data.postValue(true)
                    SPUtil.putString("authorization", "")
                    SPUtil.putString("user_id", "")
                } else {
                    data.postValue(response.msg)
                }
            }

            override fun onFailed(throwable: Throwable) {
                data.postValue(false)
            }
        })
        return data
    }

    /**
     * Sends a suggestion tied to the stored user id. deviceId is optional, and a null or empty
     * value is sent as an empty string.
     */
    fun addUserSuggestion(
        deviceId: String?,
        suggestion: String,
        suggestionType: String
    ): LiveData<Any> {
        val data = MutableLiveData<Any>()
        val userId = SPUtil.getString("user_id")
        // Without a stored user id the suggestion is not sent
        if (userId.isNullOrEmpty()) {
            // postValue is used even on this synchronous path, so the false is delivered on the
            // main thread after the method has already returned.
            data.postValue(false)
            return data
        }
        ApiFactory.create(AccountApi::class.java)
            .addUserSuggestion(if (deviceId.isNullOrEmpty()) "" else deviceId, suggestion, suggestionType, userId)
            .enqueue(object : DiCallback<Any> {
                override fun onSuccess(response: DiResponse<Any>) {
                    if (response.successful()) {
                        data.postValue(true)
                    } else {
                        data.postValue(response.msg)
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.postValue(false)
                }
            })
        return data
    }

    /**
     * Fetches one page of the user's devices, by default page 1 with 10 items. The result is the
     * DevicePage itself or null, with no error message.
     */
    fun listUserDevice(pageIndex: Int = 1, pageCount: Int = 10): LiveData<DevicePage?> {
        val data = MutableLiveData<DevicePage?>()
        ApiFactory.create(DeviceApi::class.java).listUserDevice(pageIndex, pageCount)
            .enqueue(object : DiCallback<DevicePage> {

                override fun onSuccess(response: DiResponse<DevicePage>) {
                    if (response.successful()) {
                        // A successful response is posted even when its data is null, so an
                        // observer's null can mean success without a body as well as failure.
                        data.postValue(response.data)
                    } else {
                        // The failure paths here assign with setValue, which LiveData only allows
                        // on the main thread, while the success path uses postValue.
                        data.value = null
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.value = null
                }
            })
        return data
    }

    /**
     * modules may be null and is passed through unchanged. A config is delivered only when the
     * response is successful and carries non-null data; otherwise null is set.
     */
    fun getConfig(model: String, systemVersion: String, modules: String?): LiveData<AppConfig?> {
        val data = MutableLiveData<AppConfig?>()
        ApiFactory.create(AccountApi::class.java).getConfig(model, systemVersion, modules)
            .enqueue(object : DiCallback<AppConfig> {

                override fun onSuccess(response: DiResponse<AppConfig>) {
                    val config = response.data
                    if (response.successful() && config != null) {
                        // Every branch in this callback assigns with setValue, so it relies on the
                        // callback running on the main thread.
                        data.value = config
                    } else {
                        data.value = null
                    }
                }

                override fun onFailed(throwable: Throwable) {
                    data.value = null
                }
            })
        return data
    }
}
