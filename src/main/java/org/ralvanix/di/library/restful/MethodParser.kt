/*
 * Built once for each interface method, then cached by DiRestful. The constructor reads the method
 * annotations into the HTTP method, path, headers and domain, and checks that the method returns
 * DiCall<T>. newRequest runs on every invocation: it fills {name} placeholders from @Path
 * arguments and collects @Filed and @FiledArray arguments, in argument order, into a fresh
 * DiRequest.
 */
package org.ralvanix.di.library.restful

import org.ralvanix.di.library.restful.annotation.BaseUrl
import org.ralvanix.di.library.restful.annotation.DELETE
import org.ralvanix.di.library.restful.annotation.Filed
import org.ralvanix.di.library.restful.annotation.FiledArray
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.di.library.restful.annotation.Headers
import org.ralvanix.di.library.restful.annotation.PATCH
import org.ralvanix.di.library.restful.annotation.POST
import org.ralvanix.di.library.restful.annotation.PUT
import org.ralvanix.di.library.restful.annotation.Path
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.URLEncoder

/**
 * Reads the annotations of one API interface method and, per call, builds the DiRequest from
 * the call's arguments.
 */
class MethodParser(baseUrl: String, method: Method) {

    private var domainUrl: String = baseUrl
    /**
     * A method without an HTTP annotation sends GET to the bare domain, because relativeUrl stays
     * empty.
     */
    private var httpMethod = DiRequest.GET
    private var formPost = true
    private var relativeUrl: String = ""
    private val headers = mutableMapOf<String, String>()
    private val returnType: Type

    /**
     * Read once; newRequest indexes it by argument position.
     */
    private val parameterAnnotations: Array<Array<Annotation>> = method.parameterAnnotations

    init {
        for (annotation in method.annotations) {
            // When several HTTP annotations are present, the last one read sets the method and the
            // path.
            when (annotation) {
                is GET -> {
                    httpMethod = DiRequest.GET
                    relativeUrl = annotation.value
                }
                is DELETE -> {
                    httpMethod = DiRequest.DELETE
                    relativeUrl = annotation.value
                }
                is POST -> {
                    httpMethod = DiRequest.POST
                    relativeUrl = annotation.value
                    formPost = annotation.formPost
                }
                is PUT -> {
                    httpMethod = DiRequest.PUT
                    relativeUrl = annotation.value
                    formPost = annotation.formPost
                }
                is PATCH -> {
                    httpMethod = DiRequest.PATCH
                    relativeUrl = annotation.value
                    formPost = annotation.formPost
                }
                is Headers -> {
                    for (header in annotation.value) {
                        // Splits at the first colon, so "Accept: a:b" gives the name Accept and
                        // the value a:b.
                        val colon = header.indexOf(':')
                        // A missing colon, or a colon at the start, throws from the constructor,
                        // which runs on the first call of that method.
                        require(colon > 0) { "@Headers value must be \"name: value\": $header" }
                        headers[header.substring(0, colon).trim()] = header.substring(colon + 1).trim()
                    }
                }
                is BaseUrl -> domainUrl = annotation.value
            }
        }
        val genericReturnType = method.genericReturnType
        // Any other return type, or a raw DiCall, is rejected when the method is first used.
        require(method.returnType == DiCall::class.java && genericReturnType is ParameterizedType) {
            "${method.name} must return DiCall<T>"
        }
        // The T of DiCall<T>, later given to DiConvert as the data type.
        returnType = genericReturnType.actualTypeArguments[0]
    }

    fun newRequest(args: Array<out Any?>?): DiRequest {
        // A local copy, so placeholders are filled for each call while relativeUrl keeps the
        // template.
        var url = relativeUrl
        // Keeps argument order, which decides the form field order and which value a text/plain
        // body sends. A repeated name keeps the later argument.
        val parameters = LinkedHashMap<String, Any>()
        // args is null for a method without parameters; otherwise argument i pairs with the
        // annotations of parameter i.
        args?.forEachIndexed { index, arg ->
            for (annotation in parameterAnnotations[index]) {
                // @Path replaces every {name} with the URL-encoded argument, turning '+' into %20
                // so "a b" gives "a%20b"; a null argument becomes the text "null". A null @Filed
                // or @FiledArray argument is left out.
                when (annotation) {
                    is Path -> url = url.replace(
                        "{${annotation.value}}",
                        URLEncoder.encode(arg.toString(), "UTF-8").replace("+", "%20")
                    )
                    is Filed -> if (arg != null) parameters[annotation.value] = arg
                    is FiledArray -> if (arg != null) parameters[annotation.value] = arg
                }
            }
        }
        val request = DiRequest()
        request.httpMethod = httpMethod
        request.domainUrl = domainUrl
        request.relativeUrl = url
        request.formPost = formPost
        request.returnType = returnType
        // Copied for each request, so interceptors that add headers to one request leave the
        // parsed headers untouched.
        request.headers = LinkedHashMap(headers)
        request.parameters = parameters
        return request
    }
}
