// JNI glue between com.brivatro.soundtouch.SoundTouch and the system SoundTouch library
// (libSoundTouch, built with float samples).
//
// The Java handle is a soundtouch::SoundTouch* cast to jlong. Java passes and receives 16-bit
// interleaved samples and counts them in short elements over all channels; the library works on
// floats and counts frames (samples per channel), so this file converts both the data and the
// counts.

#include <jni.h>

#include <cmath>
#include <stdexcept>
#include <vector>

#include <SoundTouch.h>

using soundtouch::SoundTouch;

namespace {

SoundTouch *toSoundTouch(jlong handle)
{
    return reinterpret_cast<SoundTouch *>(handle);
}

// The library reports errors (bad channel count, channels or sample rate not set) by throwing;
// a C++ exception must not cross the JNI boundary, so it is turned into a Java exception.
void throwJava(JNIEnv *env, const char *className, const char *message)
{
    jclass cls = env->FindClass(className);
    if (cls != nullptr) {
        env->ThrowNew(cls, message);
    }
}

jshort floatToShort(float value)
{
    float scaled = value * 32768.0f;
    if (scaled > 32767.0f) {
        return 32767;
    }
    if (scaled < -32768.0f) {
        return -32768;
    }
    return static_cast<jshort>(lrintf(scaled));
}

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeInit(JNIEnv *, jobject)
{
    return reinterpret_cast<jlong>(new SoundTouch());
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeTerm(JNIEnv *, jobject, jlong handle)
{
    delete toSoundTouch(handle);
}

JNIEXPORT jboolean JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetSetting(JNIEnv *, jobject, jlong handle,
                                                         jint settingId, jint value)
{
    return toSoundTouch(handle)->setSetting(settingId, value) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeGetSetting(JNIEnv *, jobject, jlong handle,
                                                         jint settingId)
{
    return toSoundTouch(handle)->getSetting(settingId);
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetChannels(JNIEnv *env, jobject, jlong handle,
                                                          jint numChannels)
{
    try {
        toSoundTouch(handle)->setChannels(static_cast<uint>(numChannels));
    } catch (const std::exception &e) {
        throwJava(env, "java/lang/IllegalArgumentException", e.what());
    }
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetPitchSemiTones(JNIEnv *, jobject, jlong handle,
                                                                jint value)
{
    toSoundTouch(handle)->setPitchSemiTones(static_cast<int>(value));
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetSampleRate(JNIEnv *, jobject, jlong handle,
                                                            jint sampleRate)
{
    toSoundTouch(handle)->setSampleRate(static_cast<uint>(sampleRate));
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetRate(JNIEnv *, jobject, jlong handle,
                                                      jfloat value)
{
    toSoundTouch(handle)->setRate(value);
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetRateChange(JNIEnv *, jobject, jlong handle,
                                                            jfloat value)
{
    toSoundTouch(handle)->setRateChange(value);
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetTempo(JNIEnv *, jobject, jlong handle,
                                                       jfloat value)
{
    toSoundTouch(handle)->setTempo(value);
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetTempoChange(JNIEnv *, jobject, jlong handle,
                                                             jfloat value)
{
    toSoundTouch(handle)->setTempoChange(value);
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetPitch(JNIEnv *, jobject, jlong handle,
                                                       jfloat value)
{
    toSoundTouch(handle)->setPitch(value);
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeSetPitchOctaves(JNIEnv *, jobject, jlong handle,
                                                              jfloat value)
{
    toSoundTouch(handle)->setPitchOctaves(value);
}

// length counts short elements over all channels; a trailing partial frame is dropped.
JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativePutSamples(JNIEnv *env, jobject, jlong handle,
                                                         jshortArray audioData, jint length)
{
    SoundTouch *st = toSoundTouch(handle);
    const jint channels = static_cast<jint>(st->numChannels());
    if (channels <= 0) {
        throwJava(env, "java/lang/IllegalStateException", "SoundTouch: channels not set");
        return;
    }
    if (audioData == nullptr || length <= 0) {
        return;
    }

    const jint arrayLength = env->GetArrayLength(audioData);
    const jint frames = (length < arrayLength ? length : arrayLength) / channels;
    if (frames <= 0) {
        return;
    }
    const jint elems = frames * channels;

    std::vector<jshort> in(elems);
    env->GetShortArrayRegion(audioData, 0, elems, in.data());

    std::vector<float> samples(elems);
    for (jint i = 0; i < elems; ++i) {
        samples[i] = in[i] / 32768.0f;
    }

    try {
        st->putSamples(samples.data(), static_cast<uint>(frames));
    } catch (const std::exception &e) {
        throwJava(env, "java/lang/IllegalStateException", e.what());
    }
}

// maxElems counts short elements; returns the number of short elements written, never more
// than maxElems or the array length.
JNIEXPORT jint JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeReceiveSamples(JNIEnv *env, jobject, jlong handle,
                                                             jshortArray outAudioData,
                                                             jint maxElems)
{
    SoundTouch *st = toSoundTouch(handle);
    const jint channels = static_cast<jint>(st->numChannels());
    if (channels <= 0 || outAudioData == nullptr || maxElems <= 0) {
        return 0;
    }

    const jint arrayLength = env->GetArrayLength(outAudioData);
    const jint maxFrames = (maxElems < arrayLength ? maxElems : arrayLength) / channels;
    if (maxFrames <= 0) {
        return 0;
    }

    std::vector<float> samples(maxFrames * channels);
    const jint frames = static_cast<jint>(
        st->receiveSamples(samples.data(), static_cast<uint>(maxFrames)));
    const jint elems = frames * channels;

    std::vector<jshort> out(elems);
    for (jint i = 0; i < elems; ++i) {
        out[i] = floatToShort(samples[i]);
    }
    env->SetShortArrayRegion(outAudioData, 0, elems, out.data());
    return elems;
}

// Sample counts are reported in short elements, matching putSamples and receiveSamples.
JNIEXPORT jint JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeGetNumSamples(JNIEnv *, jobject, jlong handle)
{
    SoundTouch *st = toSoundTouch(handle);
    return static_cast<jint>(st->numSamples() * st->numChannels());
}

JNIEXPORT jint JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeGetNumUnprocessedSamples(JNIEnv *, jobject,
                                                                       jlong handle)
{
    SoundTouch *st = toSoundTouch(handle);
    return static_cast<jint>(st->numUnprocessedSamples() * st->numChannels());
}

JNIEXPORT jboolean JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeIsEmpty(JNIEnv *, jobject, jlong handle)
{
    return toSoundTouch(handle)->isEmpty() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeFlush(JNIEnv *env, jobject, jlong handle)
{
    try {
        toSoundTouch(handle)->flush();
    } catch (const std::exception &e) {
        throwJava(env, "java/lang/IllegalStateException", e.what());
    }
}

JNIEXPORT void JNICALL
Java_com_brivatro_soundtouch_SoundTouch_nativeClear(JNIEnv *, jobject, jlong handle)
{
    toSoundTouch(handle)->clear();
}

} // extern "C"
