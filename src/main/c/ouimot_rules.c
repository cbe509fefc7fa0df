/*
 * libouimot_rules: the JNI side of rules/NativeRules.kt. Each handle is one Duktape heap that has
 * evaluated the rules bundle and then its bridge; a call runs one global bridge function with the
 * arguments decoded from a JSON array and answers a status byte (0 = ok) followed by UTF-8 JSON,
 * or by the error text. RulesEngine serialises every use of a handle, so no locking happens here.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#include "duktape.h"

/* What one protected call works on: the name and the JSON array of arguments. */
typedef struct {
    const char *name;
    duk_size_t name_len;
    const char *args;
    duk_size_t args_len;
} rules_call;

/* Leaves the JSON text of the bridge's answer on the stack, or throws. */
static duk_ret_t run_call(duk_context *ctx, void *udata) {
    rules_call *c = (rules_call *) udata;
    duk_idx_t i, n;
    /* Only the global object's own functions are bridge functions, not inherited ones. */
    duk_push_global_object(ctx);
    duk_push_lstring(ctx, c->name, c->name_len);
    duk_get_prop_desc(ctx, -2, 0);
    if (!duk_is_object(ctx, -1) || !duk_get_prop_string(ctx, -1, "value") || !duk_is_function(ctx, -1)) {
        duk_push_lstring(ctx, c->name, c->name_len);
        return duk_error(ctx, DUK_ERR_TYPE_ERROR, "no bridge function %s", duk_get_string(ctx, -1));
    }
    duk_push_lstring(ctx, c->args, c->args_len);
    duk_json_decode(ctx, -1);
    if (!duk_is_array(ctx, -1)) {
        return duk_error(ctx, DUK_ERR_TYPE_ERROR, "the arguments are not a JSON array");
    }
    n = (duk_idx_t) duk_get_length(ctx, -1);
    duk_require_stack(ctx, n);
    for (i = 0; i < n; i++) {
        duk_get_prop_index(ctx, -1 - i, (duk_uarridx_t) i);
    }
    duk_remove(ctx, -1 - n);
    duk_call(ctx, n);
    if (duk_is_undefined(ctx, -1)) {
        return duk_error(ctx, DUK_ERR_TYPE_ERROR, "the bridge returned no value");
    }
    duk_json_encode(ctx, -1);
    if (!duk_is_string(ctx, -1)) {
        return duk_error(ctx, DUK_ERR_TYPE_ERROR, "the bridge returned no JSON value");
    }
    return 1;
}

/* The error on top of the stack as text; with [trace], its stack trace when there is one. */
static const char *error_text(duk_context *ctx, int trace) {
    if (trace && duk_is_error(ctx, -1)) {
        duk_get_prop_string(ctx, -1, "stack");
        if (duk_is_string(ctx, -1)) duk_replace(ctx, -2); else duk_pop(ctx);
    }
    return duk_safe_to_string(ctx, -1);
}

static jbyteArray bytes(JNIEnv *env, jbyte status, const char *text, size_t len) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) (len + 1));
    if (out == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, out, 0, 1, &status);
    (*env)->SetByteArrayRegion(env, out, 1, (jsize) len, (const jbyte *) text);
    return out;
}

/* Puts a UTF-8 message in errorOut[0], for RulesEngine to show. */
static void set_error(JNIEnv *env, jobjectArray errorOut, const char *message) {
    jsize len = (jsize) strlen(message);
    jbyteArray text;
    if (errorOut == NULL || (*env)->GetArrayLength(env, errorOut) < 1) return;
    text = (*env)->NewByteArray(env, len);
    if (text == NULL) return;
    (*env)->SetByteArrayRegion(env, text, 0, len, (const jbyte *) message);
    (*env)->SetObjectArrayElement(env, errorOut, 0, text);
}

/* Evaluates one script given as a Java byte array; on failure leaves the error on the stack. */
static int eval_script(JNIEnv *env, duk_context *ctx, jbyteArray script, const char *file) {
    jsize len = (*env)->GetArrayLength(env, script);
    jbyte *code = (*env)->GetByteArrayElements(env, script, NULL);
    int rc;
    duk_push_string(ctx, file);
    rc = duk_pcompile_lstring_filename(ctx, 0, (const char *) code, (duk_size_t) len);
    (*env)->ReleaseByteArrayElements(env, script, code, JNI_ABORT);
    if (rc == 0) rc = duk_pcall(ctx, 0);
    if (rc == 0) duk_pop(ctx);
    return rc;
}

JNIEXPORT jlong JNICALL Java_xyz_brinotro_ouimot_rules_NativeRules_open(
    JNIEnv *env, jclass cls, jbyteArray bundle, jbyteArray bridge, jobjectArray errorOut) {
    duk_context *ctx = duk_create_heap_default();
    (void) cls;
    if (ctx == NULL) {
        set_error(env, errorOut, "no memory for the rules engine");
        return 0;
    }
    if (eval_script(env, ctx, bundle, "rules.bundle.js") != 0 || eval_script(env, ctx, bridge, "rules-bridge.js") != 0) {
        set_error(env, errorOut, error_text(ctx, 1));
        duk_destroy_heap(ctx);
        return 0;
    }
    duk_set_top(ctx, 0);
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT jbyteArray JNICALL Java_xyz_brinotro_ouimot_rules_NativeRules_call(
    JNIEnv *env, jclass cls, jlong handle, jbyteArray name, jbyteArray args) {
    duk_context *ctx = (duk_context *) (intptr_t) handle;
    jsize name_len = (*env)->GetArrayLength(env, name);
    jsize args_len = (*env)->GetArrayLength(env, args);
    jbyte *name_bytes = (*env)->GetByteArrayElements(env, name, NULL);
    jbyte *args_bytes = (*env)->GetByteArrayElements(env, args, NULL);
    rules_call c;
    jbyteArray out;
    duk_size_t len;
    const char *text;
    int rc;
    (void) cls;
    c.name = (const char *) name_bytes;
    c.name_len = (duk_size_t) name_len;
    c.args = (const char *) args_bytes;
    c.args_len = (duk_size_t) args_len;
    rc = duk_safe_call(ctx, run_call, &c, 0, 1);
    (*env)->ReleaseByteArrayElements(env, name, name_bytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, args, args_bytes, JNI_ABORT);
    text = rc == DUK_EXEC_SUCCESS ? duk_get_lstring(ctx, -1, &len) : error_text(ctx, 0);
    if (rc != DUK_EXEC_SUCCESS) len = strlen(text);
    out = bytes(env, rc == DUK_EXEC_SUCCESS ? 0 : 1, text, (size_t) len);
    duk_set_top(ctx, 0);
    return out;
}

JNIEXPORT void JNICALL Java_xyz_brinotro_ouimot_rules_NativeRules_close(JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    if (handle != 0) duk_destroy_heap((duk_context *) (intptr_t) handle);
}
