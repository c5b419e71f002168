/*
 * Stand-in for the engine's language manager natives (not the engine's code). Built into
 * target/lib/jvpnatives.so, which UDRDBAContextImpl.init loads with System.load.
 *
 * Each native the project calls (in UDRLMInfo, UDREnvImpl, JarHandler, MTEventImpl,
 * MTAlarmThreadImpl) forwards to the public static method of the same name and JNI descriptor in
 * class standin.Natives; instance natives pass their arguments without `this`. All state lives
 * on the Java side. The natives nothing calls are left out.
 */
#include <jni.h>

static jclass natives;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    jclass c;
    if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    c = (*e)->FindClass(e, "standin/Natives");
    if (c == NULL)
        return JNI_ERR;
    natives = (*e)->NewGlobalRef(e, c);
    return JNI_VERSION_1_6;
}

/* The static method of Natives, or 0 with UnsatisfiedLinkError pending. */
static jmethodID mid(JNIEnv *e, const char *name, const char *sig)
{
    jmethodID m = (*e)->GetStaticMethodID(e, natives, name, sig);
    if (m == NULL) {
        (*e)->ExceptionClear(e);
        (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/UnsatisfiedLinkError"), name);
    }
    return m;
}

#define E JNIEnv *env, jobject self
#define CAT(cls, cn) Java_##cls##_##cn
#define XCAT(cls, cn) CAT(cls, cn)
/* G: C name cn (Java name jn mangled, '_' as '_1'); F: C name equals Java name. */
#define G(R, K, cls, cn, jn, sig, params, ...) \
    JNIEXPORT R JNICALL XCAT(cls, cn) params { static jmethodID m; \
        if (m == NULL && (m = mid(env, jn, sig)) == NULL) return (R)0; \
        return (R)(*env)->CallStatic##K##Method(env, natives, m, ##__VA_ARGS__); }
#define F(R, K, cls, n, sig, params, ...) G(R, K, cls, n, #n, sig, params, ##__VA_ARGS__)

#define LM informix_jvp_dbapplet_impl_UDRLMInfo
#define ENV informix_jvp_dbapplet_impl_UDREnvImpl
#define JAR informix_jvp_dbapplet_impl_JarHandler
#define EV informix_jvp_impl_MTEventImpl
#define AL informix_jvp_impl_MTAlarmThreadImpl
#define STR "Ljava/lang/String;"
#define IMPL "Linformix/jvp/dbapplet/impl/"

F(jobject, Object, LM, getModuleName, "(J)" STR, (E, jlong a), a)
F(jobject, Object, LM, getSignature, "(J)" STR, (E, jlong a), a)
F(jint, Int, LM, getTotalParams, "(J)I", (E, jlong a), a)
F(jint, Int, LM, getNumOutput, "(J)I", (E, jlong a), a)
F(jboolean, Boolean, LM, isOutputParameter, "(JI)Z", (E, jlong a, jint b), a, b)
F(void, Void, LM, getParamValue, "(JI[B[I)V", (E, jlong a, jint b, jobject c, jobject d), a, b, c, d)
F(void, Void, LM, putParamValue, "(J[BI)V", (E, jlong a, jobject b, jint c), a, b, c)
F(jboolean, Boolean, LM, nullReturnPtr, "(JI)Z", (E, jlong a, jint b), a, b)
F(jint, Int, LM, getMaxSmallIntValue, "()I", (E))
F(void, Void, LM, mtLogPrint, "(" STR ")V", (E, jobject a), a)
F(void, Void, LM, getSQLParamTypes, "(J[II)V", (E, jlong a, jobject b, jint c), a, b, c)
F(jint, Int, LM, getSQLRetType, "(JI)I", (E, jlong a, jint b), a, b)
F(jlong, Long, LM, getTCB, "(J)J", (E, jlong a), a)
F(jobject, Object, LM, udrContextOpenSetLMINfo, "(J" IMPL "DBAThreadImpl;" IMPL "DBAMonitorImpl;I)Ljava/lang/Object;", (E, jlong a, jobject b, jobject c, jint d), a, b, c, d)
F(jobject, Object, LM, getDBAThread, "(J)" IMPL "DBAThreadImpl;", (E, jlong a), a)
F(jlong, Long, LM, getClientLocale, "(J)J", (E, jlong a), a)
F(jlong, Long, LM, getDBLocale, "(J)J", (E, jlong a), a)
F(jlong, Long, LM, getConnection, "(J)J", (E, jlong a), a)
F(void, Void, LM, close, "(J)V", (E, jlong a), a)
F(jlong, Long, LM, getParamTypeName, "(JI)J", (E, jlong a, jint b), a, b)
F(jint, Int, LM, getParamMaxLength, "(JI)I", (E, jlong a, jint b), a, b)
F(jint, Int, LM, getNumReturn, "(J)I", (E, jlong a), a)
F(jlong, Long, LM, getReturnTypeName, "(J)J", (E, jlong a), a)
F(jlong, Long, LM, getSQLName, "(J)J", (E, jlong a), a)
F(jint, Int, LM, getSetIterationState, "(J)I", (E, jlong a), a)
F(void, Void, LM, setSetIterationIsDone, "(JI)V", (E, jlong a, jint b), a, b)
F(jint, Int, LM, addJarToList, "(" STR "J)I", (E, jobject a, jlong b), a, b)
F(jint, Int, LM, renameJarInList, "(" STR STR "J)I", (E, jobject a, jobject b, jlong c), a, b, c)
F(jint, Int, LM, addJarReferenceToList, "(" STR "JI)I", (E, jobject a, jlong b, jint c), a, b, c)
F(jint, Int, LM, setJarRemoveFlag, "(" STR "JI)I", (E, jobject a, jlong b, jint c), a, b, c)
F(jint, Int, LM, setNewPathFlag, "(" STR "J)I", (E, jobject a, jlong b), a, b)
F(jboolean, Boolean, LM, getNewPathFlag, "(" STR "JI)Z", (E, jobject a, jlong b, jint c), a, b, c)
F(jboolean, Boolean, LM, getJarRemoveFlag, "(JI" STR ")Z", (E, jlong a, jint b, jobject c), a, b, c)
F(jint, Int, LM, setUDTCacheCleanFlag, "(J)I", (E, jlong a), a)
F(jboolean, Boolean, LM, getUDTCacheCleanFlag, "(J)Z", (E, jlong a), a)
F(jint, Int, LM, getIntervalQual, "(JI)I", (E, jlong a, jint b), a, b)
F(jint, Int, LM, getUDTLength, "(JI)I", (E, jlong a, jint b), a, b)
F(void, Void, LM, setUDTLength, "(JII)V", (E, jlong a, jint b, jint c), a, b, c)
F(jboolean, Boolean, LM, isTypeDistinct, "(JI)Z", (E, jlong a, jint b), a, b)
F(jlong, Long, LM, ggetEnv, "(J" STR "[I)J", (E, jlong a, jobject b, jobject c), a, b, c)
F(jobject, Object, LM, setUDRContext, "(J" IMPL "PerJavaUDRContext;)Ljava/lang/Object;", (E, jlong a, jobject b), a, b)
F(jobject, Object, LM, getUDRContext, "(J)" IMPL "PerJavaUDRContext;", (E, jlong a), a)
F(jboolean, Boolean, LM, noShareJThread, "(J)Z", (E, jlong a), a)
F(jlong, Long, LM, getJdr, "(J)J", (E, jlong a), a)
F(jobject, Object, LM, getParamValueAsString, "(JI[I)" STR, (E, jlong a, jint b, jobject c), a, b, c)
F(void, Void, LM, putDecString, "(J" STR "II)V", (E, jlong a, jobject b, jint c, jint d), a, b, c, d)
F(jlong, Long, LM, getUDTArgDataHandle, "(JI)J", (E, jlong a, jint b), a, b)
F(jlong, Long, LM, getUDTRetDataHandle, "(J)J", (E, jlong a), a)
F(jobject, Object, LM, getColTypeids, "(J)[I", (E, jlong a), a)
F(jint, Int, LM, getSingleColTypeid, "(JI)I", (E, jlong a, jint b), a, b)
F(jlong, Long, LM, getStringInputParamValue, "(JI[I)J", (E, jlong a, jint b, jobject c), a, b, c)
G(jint, Int, LM, getStringInputParamValue_1fast, "getStringInputParamValue_fast", "(JI[BI)I", (E, jlong a, jint b, jobject c, jint d), a, b, c, d)
F(jint, Int, LM, getIntInputParamValue, "(JI)I", (E, jlong a, jint b), a, b)
F(jshort, Short, LM, getShortInputParamValue, "(JI)S", (E, jlong a, jint b), a, b)
F(jlong, Long, LM, getBigintInputParamValue, "(JI)J", (E, jlong a, jint b), a, b)
F(jdouble, Double, LM, getDoubleInputParamValue, "(J[ZI)D", (E, jlong a, jobject b, jint c), a, b, c)
F(jfloat, Float, LM, getFloatInputParamValue, "(J[ZI)F", (E, jlong a, jobject b, jint c), a, b, c)
F(jint, Int, LM, getBooleanInputParamValue, "(JI)I", (E, jlong a, jint b), a, b)
F(void, Void, LM, putStringOutputParamValue, "(J" STR "I)V", (E, jlong a, jobject b, jint c), a, b, c)
G(void, Void, LM, putStringOutputParamValue_1enc, "putStringOutputParamValue_enc", "(J[BII)V", (E, jlong a, jobject b, jint c, jint d), a, b, c, d)
F(jint, Int, LM, putByteArrayOutputParamValue, "(J[BII)I", (E, jlong a, jobject b, jint c, jint d), a, b, c, d)
F(void, Void, LM, putIntOutputParamValue, "(JII)V", (E, jlong a, jint b, jint c), a, b, c)
F(void, Void, LM, putShortOutputParamValue, "(JSI)V", (E, jlong a, jshort b, jint c), a, b, c)
F(void, Void, LM, putBigintOutputParamValue, "(JJI)V", (E, jlong a, jlong b, jint c), a, b, c)
F(void, Void, LM, putDoubleOutputParamValue, "(JDI)V", (E, jlong a, jdouble b, jint c), a, b, c)
F(void, Void, LM, putFloatOutputParamValue, "(JFI)V", (E, jlong a, jfloat b, jint c), a, b, c)
F(void, Void, LM, putBooleanOutputParamValue, "(JZI)V", (E, jlong a, jboolean b, jint c), a, b, c)
F(jint, Int, LM, readBytes, "(J[BII)I", (E, jlong a, jobject b, jint c, jint d), a, b, c, d)
F(jint, Int, LM, writeBytes, "(J[BII)I", (E, jlong a, jobject b, jint c, jint d), a, b, c, d)
F(jobject, Object, LM, fillColArray, "(JI[BI)[B", (E, jlong a, jint b, jobject c, jint d), a, b, c, d)
F(jint, Int, LM, getColLen, "(JI)I", (E, jlong a, jint b), a, b)
F(void, Void, LM, setReturnIsNull, "(J)V", (E, jlong a), a)
F(jint, Int, ENV, copyCString, "(J[B)I", (E, jlong a, jobject b), a, b)
F(void, Void, ENV, copyCStringWithLen, "(J[BI)V", (E, jlong a, jobject b, jint c), a, b, c)
F(jlong, Long, JAR, getEnv, "(" STR "[I)J", (E, jobject a, jobject b), a, b)
F(jboolean, Boolean, EV, sendSignal0, "(JJ)Z", (E, jlong a, jlong b), a, b)
F(void, Void, EV, lockMtcb, "(J)V", (E, jlong a), a)
G(jlong, Long, EV, get_1thr_1bind_1vp, "get_thr_bind_vp", "(J)J", (E, jlong a), a)
F(void, Void, AL, alarmHandling, "()V", (E))
F(jint, Int, AL, getSlaveAlarmTime, "()I", (E))
