/*
 * Stand-in for the native router library libZumoLocalGateway (UPnP / NAT-PMP port mapping) that
 * com.elrador.localgateway.LocalGateway loads from the class path root. It answers as a router
 * on this machine: the public and the local address are 127.0.0.1 and every requested external
 * port is granted. It keeps the mappings in memory and sends nothing on any network.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_MAPPINGS 64

struct mapping {
	int localPort;
	int externalPort;
};

struct gateway {
	int count;
	struct mapping mappings[MAX_MAPPINGS];
};

static jlong openGateway(void)
{
	return (jlong) (intptr_t) calloc(1, sizeof(struct gateway));
}

JNIEXPORT jlong JNICALL Java_com_elrador_localgateway_LocalGateway_natpmpOpenLocalGateway(JNIEnv *env, jclass cls)
{
	return openGateway();
}

JNIEXPORT jlong JNICALL Java_com_elrador_localgateway_LocalGateway_upnpDiscoverLocalGateway(JNIEnv *env, jclass cls, jint timeoutMillis)
{
	return openGateway();
}

JNIEXPORT void JNICALL Java_com_elrador_localgateway_LocalGateway_localGatewayClose(JNIEnv *env, jclass cls, jlong handle)
{
	free((struct gateway *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_com_elrador_localgateway_LocalGateway_getPublicAddress(JNIEnv *env, jclass cls, jlong handle)
{
	return (*env)->NewStringUTF(env, "127.0.0.1");
}

JNIEXPORT jstring JNICALL Java_com_elrador_localgateway_LocalGateway_getLocalAddress(JNIEnv *env, jclass cls, jlong handle)
{
	return (*env)->NewStringUTF(env, "127.0.0.1");
}

/* Grants the requested external port; a renewal of a mapping that exists only keeps it. */
JNIEXPORT jint JNICALL Java_com_elrador_localgateway_LocalGateway_addPortMapping(JNIEnv *env, jclass cls, jlong handle, jint localPort, jint externalPort, jint leaseDurationSeconds)
{
	struct gateway *gw = (struct gateway *) (intptr_t) handle;
	int i;
	for (i = 0; i < gw->count; i++) {
		if (gw->mappings[i].localPort == localPort) {
			gw->mappings[i].externalPort = externalPort;
			return externalPort;
		}
	}
	if (gw->count == MAX_MAPPINGS) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "port mapping table full");
		return 0;
	}
	gw->mappings[gw->count].localPort = localPort;
	gw->mappings[gw->count].externalPort = externalPort;
	gw->count++;
	return externalPort;
}

JNIEXPORT void JNICALL Java_com_elrador_localgateway_LocalGateway_removePortMapping(JNIEnv *env, jclass cls, jlong handle, jint localPort, jint externalPort)
{
	struct gateway *gw = (struct gateway *) (intptr_t) handle;
	int i;
	for (i = 0; i < gw->count; i++) {
		if (gw->mappings[i].localPort == localPort && gw->mappings[i].externalPort == externalPort) {
			gw->mappings[i] = gw->mappings[--gw->count];
			return;
		}
	}
}
