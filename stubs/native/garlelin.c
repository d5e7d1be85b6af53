/*
 * Stands in for the native part of the VoIP engine (GarleLin) and its provider's call-back
 * server, which are not part of this program. Built into libGarleLin.so, loaded by
 * CGarleLin.Init.
 *
 * It implements the native methods of GarleLin.Phone2PhoneControl.Phone2PhoneControl and keeps
 * the call-back calls: the server rings side A (the user's phone), connects it after 4 s, then
 * rings side B (the number called) and connects it after 8 s. The call ends on EndCall (Normal,
 * side A), when side B is one of A's own number (Busy, side B), when a number cannot be dialled
 * (InvalidNumber) or when the credit runs out (BalanceTooLow, server). Time is the app's uptime
 * clock (android.os.SystemClock.uptimeMillis), and every report runs on the main looper through
 * CGarleLin.NativeSchedule -> CGarleLin.NativeTick, which reports state changes to the
 * IPhone2PhoneControl listener with the information the SetCallInformation up-call fills.
 * Account and tariff questions go to CGarleLin.NativeCallBackCheck and NativeCallBackCharge.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define MAX_CALLS		8
#define NUMBER_SIZE		64

#define STATE_IDLE			0
#define STATE_CALLING		1
#define STATE_RINGING		2
#define STATE_CONNECTED		3
#define STATE_DISCONNECTED	4

#define CAUSE_NORMAL			1
#define CAUSE_BUSY				2
#define CAUSE_BALANCE_TOO_LOW	7
#define CAUSE_INVALID_NUMBER	8

#define LOCATION_A		1
#define LOCATION_B		2
#define LOCATION_SERVER	3

#define A_RINGING_MS	1000
#define A_CONNECTED_MS	4000
#define B_RINGING_MS	5000
#define B_CONNECTED_MS	8000
#define UPDATE_MS		10000

typedef struct
{
	int			used;
	int			reference;
	char		aNr[ NUMBER_SIZE ];
	char		bNr[ NUMBER_SIZE ];
	jlong		startMs;
	/* seconds the credit pays for once both sides are connected; -1: no limit */
	jlong		maxSecs;
	/* a planned end: cause and time (ms after start); cause 0 = none planned */
	int			plannedCause;
	int			plannedLocation;
	jlong		plannedAtMs;
	/* the end, once it happened: cause 0 = still running */
	int			endCause;
	int			endLocation;
	jlong		endedAtMs;
	int			reportedA;
	int			reportedB;
	jlong		reportedAtMs;
} Call;

static Call				calls[ MAX_CALLS ];
static int				nextReference = 5000;
static pthread_mutex_t	mutex = PTHREAD_MUTEX_INITIALIZER;

static jlong now( JNIEnv *env )
{
	jclass clock = (*env)->FindClass( env, "android/os/SystemClock" );
	jmethodID uptime = (*env)->GetStaticMethodID( env, clock, "uptimeMillis", "()J" );
	jlong ms = (*env)->CallStaticLongMethod( env, clock, uptime );
	(*env)->DeleteLocalRef( env, clock );
	return ms;
}

static Call *find( int reference )
{
	for ( int i = 0; i < MAX_CALLS; i++ )
	{
		if ( calls[ i ].used && calls[ i ].reference == reference )
		{
			return &calls[ i ];
		}
	}
	return NULL;
}

/* The states of both sides and their connected seconds at elapsed ms (from the call's start). */
static void statesAt( const Call *call, jlong elapsed, int *aState, int *bState, int *aSecs, int *bSecs )
{
	jlong until = call->endCause != 0 ? call->endedAtMs : elapsed;
	if ( until > elapsed )
	{
		until = elapsed;
	}
	*aState = until >= A_CONNECTED_MS ? STATE_CONNECTED : until >= A_RINGING_MS ? STATE_RINGING : STATE_CALLING;
	*bState = until >= B_CONNECTED_MS ? STATE_CONNECTED : until >= B_RINGING_MS ? STATE_RINGING
			: until >= A_CONNECTED_MS ? STATE_CALLING : STATE_IDLE;
	*aSecs = until > A_CONNECTED_MS ? (int)( ( until - A_CONNECTED_MS ) / 1000 ) : 0;
	*bSecs = until > B_CONNECTED_MS ? (int)( ( until - B_CONNECTED_MS ) / 1000 ) : 0;
	if ( call->endCause != 0 )
	{
		*aState = STATE_DISCONNECTED;
		*bState = STATE_DISCONNECTED;
	}
}

static void copyNumber( JNIEnv *env, jstring number, char *target )
{
	target[ 0 ] = 0;
	if ( number != NULL )
	{
		const char *chars = (*env)->GetStringUTFChars( env, number, NULL );
		strncpy( target, chars, NUMBER_SIZE - 1 );
		target[ NUMBER_SIZE - 1 ] = 0;
		(*env)->ReleaseStringUTFChars( env, number, chars );
	}
}

/* Digits of a number, without a leading 00 or +, to compare two numbers. */
static void digitsOf( const char *number, char *digits )
{
	int n = 0;
	for ( const char *p = number; *p && n < NUMBER_SIZE - 1; p++ )
	{
		if ( *p >= '0' && *p <= '9' )
		{
			digits[ n++ ] = *p;
		}
	}
	digits[ n ] = 0;
}

static jint callBackCheck( JNIEnv *env, jstring aNr, jstring bNr )
{
	jclass engine = (*env)->FindClass( env, "GarleLin/CGarleLin" );
	jmethodID check = (*env)->GetStaticMethodID( env, engine, "NativeCallBackCheck", "(Ljava/lang/String;Ljava/lang/String;)I" );
	jint result = (*env)->CallStaticIntMethod( env, engine, check, aNr, bNr );
	(*env)->DeleteLocalRef( env, engine );
	return result;
}

static void schedule( JNIEnv *env, int reference, jint delayMs )
{
	jclass engine = (*env)->FindClass( env, "GarleLin/CGarleLin" );
	jmethodID method = (*env)->GetStaticMethodID( env, engine, "NativeSchedule", "(II)V" );
	(*env)->CallStaticVoidMethod( env, engine, method, (jint)reference, delayMs );
	(*env)->DeleteLocalRef( env, engine );
}

JNIEXPORT void JNICALL Java_GarleLin_Phone2PhoneControl_Phone2PhoneControl_Init( JNIEnv *env, jobject self )
{
	pthread_mutex_lock( &mutex );
	memset( calls, 0, sizeof( calls ) );
	pthread_mutex_unlock( &mutex );
}

JNIEXPORT jboolean JNICALL Java_GarleLin_Phone2PhoneControl_Phone2PhoneControl_IsPhone2PhoneAllowed( JNIEnv *env, jobject self )
{
	return callBackCheck( env, NULL, NULL ) != -1 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_GarleLin_Phone2PhoneControl_Phone2PhoneControl_StartCall( JNIEnv *env, jobject self, jintArray references, jstring aNr, jstring bNr )
{
	jint check = callBackCheck( env, aNr, bNr );
	if ( check == -1 )
	{
		return 2;	/* not logged on */
	}
	jlong start = now( env );
	pthread_mutex_lock( &mutex );
	Call *call = NULL;
	for ( int i = 0; i < MAX_CALLS && call == NULL; i++ )
	{
		if ( !calls[ i ].used )
		{
			call = &calls[ i ];
		}
	}
	if ( call == NULL )
	{
		pthread_mutex_unlock( &mutex );
		return 3;	/* busy */
	}
	memset( call, 0, sizeof( *call ) );
	call->used = 1;
	call->reference = nextReference++;
	call->startMs = start;
	call->maxSecs = -1;
	call->reportedA = -1;
	call->reportedB = -1;
	copyNumber( env, aNr, call->aNr );
	copyNumber( env, bNr, call->bNr );
	char aDigits[ NUMBER_SIZE ], bDigits[ NUMBER_SIZE ];
	digitsOf( call->aNr, aDigits );
	digitsOf( call->bNr, bDigits );
	if ( check == -2 )
	{
		call->plannedCause = CAUSE_INVALID_NUMBER;
		call->plannedLocation = LOCATION_SERVER;
		call->plannedAtMs = 0;
	}
	else if ( check == 0 )
	{
		call->plannedCause = CAUSE_BALANCE_TOO_LOW;
		call->plannedLocation = LOCATION_SERVER;
		call->plannedAtMs = 0;
	}
	else if ( strlen( aDigits ) > 0 && strcmp( aDigits, bDigits ) == 0 )
	{
		/* side A is in this very call, so side B is busy */
		call->plannedCause = CAUSE_BUSY;
		call->plannedLocation = LOCATION_B;
		call->plannedAtMs = B_RINGING_MS;
	}
	else if ( check != 0x7fffffff )
	{
		call->maxSecs = check;
		call->plannedCause = CAUSE_BALANCE_TOO_LOW;
		call->plannedLocation = LOCATION_SERVER;
		call->plannedAtMs = B_CONNECTED_MS + (jlong)check * 1000;
	}
	int reference = call->reference;
	pthread_mutex_unlock( &mutex );

	jint one = reference;
	(*env)->SetIntArrayRegion( env, references, 0, 1, &one );
	schedule( env, reference, 0 );
	return 0;
}

JNIEXPORT jint JNICALL Java_GarleLin_Phone2PhoneControl_Phone2PhoneControl_EndCall( JNIEnv *env, jobject self, jint reference )
{
	jlong time = now( env );
	pthread_mutex_lock( &mutex );
	Call *call = find( reference );
	if ( call == NULL || call->endCause != 0 )
	{
		pthread_mutex_unlock( &mutex );
		return 1;
	}
	call->endCause = CAUSE_NORMAL;
	call->endLocation = LOCATION_A;
	call->endedAtMs = time - call->startMs;
	pthread_mutex_unlock( &mutex );
	schedule( env, reference, 0 );
	return 0;
}

JNIEXPORT jint JNICALL Java_GarleLin_Phone2PhoneControl_Phone2PhoneControl_GetCallInformation( JNIEnv *env, jobject self, jint reference )
{
	jlong time = now( env );
	pthread_mutex_lock( &mutex );
	Call *found = find( reference );
	if ( found == NULL )
	{
		pthread_mutex_unlock( &mutex );
		return 1;
	}
	Call call = *found;
	pthread_mutex_unlock( &mutex );

	int aState, bState, aSecs, bSecs;
	statesAt( &call, time - call.startMs, &aState, &bState, &aSecs, &bSecs );
	jstring aNr = (*env)->NewStringUTF( env, call.aNr );
	jstring bNr = (*env)->NewStringUTF( env, call.bNr );
	jclass cls = (*env)->GetObjectClass( env, self );
	jmethodID set = (*env)->GetMethodID( env, cls, "SetCallInformation", "(Ljava/lang/String;IIZJJILjava/lang/String;IIZJJI)V" );
	jboolean aMedia = aState == STATE_CONNECTED ? JNI_TRUE : JNI_FALSE;
	jboolean bMedia = bState == STATE_CONNECTED ? JNI_TRUE : JNI_FALSE;
	(*env)->CallVoidMethod( env, self, set,
			aNr, (jint)aState, (jint)aSecs, aMedia, aMedia ? time : (jlong)0, aMedia ? time : (jlong)0, (jint)0,
			bNr, (jint)bState, (jint)bSecs, bMedia, bMedia ? time : (jlong)0, bMedia ? time : (jlong)0, (jint)0 );
	(*env)->DeleteLocalRef( env, cls );
	(*env)->DeleteLocalRef( env, aNr );
	(*env)->DeleteLocalRef( env, bNr );
	return 0;
}

static void reportUpdate( JNIEnv *env, jobject listener, int reference )
{
	jclass control = (*env)->FindClass( env, "GarleLin/Phone2PhoneControl/Phone2PhoneControl" );
	jmethodID getInstance = (*env)->GetStaticMethodID( env, control, "getInstance", "()LGarleLin/Phone2PhoneControl/Phone2PhoneControl;" );
	jmethodID getInformation = (*env)->GetMethodID( env, control, "GetInformation", "(I)LGarleLin/Phone2PhoneControl/IPhone2PhoneControl$CallInformation;" );
	jobject instance = (*env)->CallStaticObjectMethod( env, control, getInstance );
	jobject information = (*env)->CallObjectMethod( env, instance, getInformation, (jint)reference );
	if ( information != NULL && listener != NULL )
	{
		jclass cls = (*env)->GetObjectClass( env, listener );
		jmethodID update = (*env)->GetMethodID( env, cls, "IPhone2PhoneControlCallUpdate", "(ILGarleLin/Phone2PhoneControl/IPhone2PhoneControl$CallInformation;)V" );
		(*env)->CallVoidMethod( env, listener, update, (jint)reference, information );
		(*env)->DeleteLocalRef( env, cls );
	}
	(*env)->DeleteLocalRef( env, information );
	(*env)->DeleteLocalRef( env, instance );
	(*env)->DeleteLocalRef( env, control );
}

static void reportEnd( JNIEnv *env, jobject listener, const Call *call, int aSecs, int bSecs )
{
	jclass engine = (*env)->FindClass( env, "GarleLin/CGarleLin" );
	jmethodID charge = (*env)->GetStaticMethodID( env, engine, "NativeCallBackCharge", "(Ljava/lang/String;Ljava/lang/String;II)V" );
	jstring aNr = (*env)->NewStringUTF( env, call->aNr );
	jstring bNr = (*env)->NewStringUTF( env, call->bNr );
	(*env)->CallStaticVoidMethod( env, engine, charge, aNr, bNr, (jint)aSecs, (jint)bSecs );

	jclass causeClass = (*env)->FindClass( env, "GarleLin/Phone2PhoneControl/IPhone2PhoneControl$EndCause" );
	jmethodID causeParse = (*env)->GetStaticMethodID( env, causeClass, "parse", "(I)LGarleLin/Phone2PhoneControl/IPhone2PhoneControl$EndCause;" );
	jobject cause = (*env)->CallStaticObjectMethod( env, causeClass, causeParse, (jint)call->endCause );
	jclass locationClass = (*env)->FindClass( env, "GarleLin/Phone2PhoneControl/IPhone2PhoneControl$EndLocation" );
	jmethodID locationParse = (*env)->GetStaticMethodID( env, locationClass, "parse", "(I)LGarleLin/Phone2PhoneControl/IPhone2PhoneControl$EndLocation;" );
	jobject location = (*env)->CallStaticObjectMethod( env, locationClass, locationParse, (jint)call->endLocation );
	if ( listener != NULL )
	{
		jclass cls = (*env)->GetObjectClass( env, listener );
		jmethodID end = (*env)->GetMethodID( env, cls, "IPhone2PhoneControlCallEnd",
				"(ILGarleLin/Phone2PhoneControl/IPhone2PhoneControl$EndCause;LGarleLin/Phone2PhoneControl/IPhone2PhoneControl$EndLocation;)V" );
		(*env)->CallVoidMethod( env, listener, end, (jint)call->reference, cause, location );
		(*env)->DeleteLocalRef( env, cls );
	}
	(*env)->DeleteLocalRef( env, location );
	(*env)->DeleteLocalRef( env, locationClass );
	(*env)->DeleteLocalRef( env, cause );
	(*env)->DeleteLocalRef( env, causeClass );
	(*env)->DeleteLocalRef( env, aNr );
	(*env)->DeleteLocalRef( env, bNr );
	(*env)->DeleteLocalRef( env, engine );
}

JNIEXPORT jint JNICALL Java_GarleLin_CGarleLin_NativeTick( JNIEnv *env, jclass cls, jobject listener, jint reference )
{
	jlong time = now( env );
	pthread_mutex_lock( &mutex );
	Call *found = find( reference );
	if ( found == NULL )
	{
		pthread_mutex_unlock( &mutex );
		return -1;
	}
	jlong elapsed = time - found->startMs;
	if ( found->endCause == 0 && found->plannedCause != 0 && elapsed >= found->plannedAtMs )
	{
		found->endCause = found->plannedCause;
		found->endLocation = found->plannedLocation;
		found->endedAtMs = found->plannedAtMs;
	}
	int aState, bState, aSecs, bSecs;
	statesAt( found, elapsed, &aState, &bState, &aSecs, &bSecs );
	/* a change of state, or the connected seconds of a running call every UPDATE_MS */
	int changed = aState != found->reportedA || bState != found->reportedB || elapsed - found->reportedAtMs >= UPDATE_MS - 50;
	if ( changed )
	{
		found->reportedA = aState;
		found->reportedB = bState;
		found->reportedAtMs = elapsed;
	}
	Call call = *found;
	if ( call.endCause != 0 )
	{
		found->used = 0;
	}
	pthread_mutex_unlock( &mutex );

	if ( call.endCause != 0 )
	{
		/* the final seconds, counted up to the end */
		int finalA, finalB;
		int cause = call.endCause;
		call.endCause = 0;
		statesAt( &call, call.endedAtMs, &finalA, &finalB, &aSecs, &bSecs );
		call.endCause = cause;
		reportEnd( env, listener, &call, aSecs, bSecs );
		return -1;
	}
	if ( changed )
	{
		reportUpdate( env, listener, reference );
	}
	/* the next moment something changes */
	jlong next = elapsed < A_RINGING_MS ? A_RINGING_MS : elapsed < A_CONNECTED_MS ? A_CONNECTED_MS
			: elapsed < B_RINGING_MS ? B_RINGING_MS : elapsed < B_CONNECTED_MS ? B_CONNECTED_MS
			: ( ( elapsed - B_CONNECTED_MS ) / UPDATE_MS + 1 ) * UPDATE_MS + B_CONNECTED_MS;
	if ( call.plannedCause != 0 && call.plannedAtMs > elapsed && call.plannedAtMs < next )
	{
		next = call.plannedAtMs;
	}
	return (jint)( next - elapsed );
}
