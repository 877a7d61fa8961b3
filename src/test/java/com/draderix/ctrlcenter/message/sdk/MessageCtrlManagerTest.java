/*
 * Robolectric tests for the message SDK client: the manager and proxy post messages through a
 * bound MessageCtrlService, retry binding, deliver to their own package without it, route incoming
 * messages and results to registered callbacks, and keep Message intact across a Parcel. The
 * callbacks and the second registered client only append to the three lists, and the assertions
 * read those lists back. JUnit builds a new instance for each test, so the lists start empty every
 * time. hostService() must run before anything needs the service, and idle() moves the paused main
 * looper's clock forward so that delayed binds, retries and broadcasts actually run.
 */
package com.draderix.ctrlcenter.message.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.draderix.ctrlcenter.datacenter.DataCenterService;
import com.draderix.ctrlcenter.message.aidl.Message;
import com.draderix.ctrlcenter.message.aidl.MessageCtrl;
import com.draderix.ctrlcenter.message.aidl.MessageCtrlService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageCtrlManagerTest {

	/**
	 * The second client that hostService() registers, so a message addressed here lands in
	 * mOtherMessages.
	 */
	private static final String OTHER = "com.other";

	private Application mApp = null;
	private ComponentName mComponent = null;
	private MessageCtrlService mService = null;
	private List<Message> mOtherMessages = new ArrayList<Message>();
	private List<String> mResults = new ArrayList<String>();
	private List<Message> mEvents = new ArrayList<Message>();

	private MessageResultCallBack mResultCallBack = new MessageResultCallBack() {
		@Override
		public void onMessageResult(String messageId, int result, List<String> failureList) {
			// Records "id:result:failureList", so result 1 with com.missing failed reads
			// "m2:1:[com.missing]", and a null list prints as "null".
			mResults.add(messageId + ":" + result + ":" + failureList);
		}
	};

	private MessageEventCallBack mEventCallBack = new MessageEventCallBack() {
		@Override
		public boolean onMessageEvent(Message mesage) {
			mEvents.add(mesage);
			return true;
		}
	};

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mComponent = new ComponentName(mApp, DataCenterService.class);
	}

	/** Android's part of hosting the data center service; another package registers with it. */
	private void hostService() throws RemoteException {
		// DataCenterService's onBind ignores the intent, so null is enough; each call builds a new
		// service instance with empty registrations.
		IBinder binder = Robolectric.setupService(DataCenterService.class).onBind(null);
		// The component and its start-action filter are registered so that an implicit intent with
		// that action resolves to it.
		shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(mComponent);
		shadowOf(mApp.getPackageManager()).addIntentFilterForService(mComponent,
				new IntentFilter("draderix.intent.action.ctrlcenter.datacenter.service.start"));
		// Makes bindService to that component hand back this in-process binder.
		shadowOf(mApp).setComponentNameAndServiceForBindService(mComponent, binder);
		mService = MessageCtrlService.Stub.asInterface(binder);
		// The reply action for OTHER becomes "reply.com.other"; the app's own package is
		// registered only once the proxy binds.
		mService.registerMessageCtrl(OTHER, "reply." + OTHER, new MessageCtrl.Stub() {
			@Override
			public void onMesageEvent(Message msg) {
				mOtherMessages.add(msg);
			}
		});
	}

	private static void idle(long millis) {
		// idleFor runs every task due within millis of the current clock; idle(0) runs only what
		// is already due, such as broadcasts just sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static Message message(String messageId, String... to) {
		Message message = new Message();
		message.setMessageId(messageId);
		// With no varargs the to list is empty, which refusesAMessageWithNoTo relies on; from is
		// left unset.
		message.addTo(Arrays.asList(to));
		return message;
	}

	@Test
	public void postsThroughTheBoundServiceAndGetsTheResult() throws RemoteException {
		hostService();
		MessageCtrlManager manager = MessageCtrlManager.getInstance(mApp);
		// Two seconds is the retry interval the next test checks, so the bind has happened by
		// then.
		idle(2000);

		assertTrue(manager.postMessage(message("m1", OTHER), mResultCallBack));
		// com.missing never registered, so the service reports result 1 with it in the failure
		// list.
		assertTrue(manager.postMessage(message("m2", OTHER, "com.missing"), mResultCallBack));
		// Results come back as broadcasts, which only arrive once the looper runs.
		idle(0);

		assertEquals(2, mOtherMessages.size());
		// The test expects the manager to fill in from, since message() left it unset and the
		// service finds the reply action by from.
		assertEquals(mApp.getPackageName(), mOtherMessages.get(0).getFrom());
		assertEquals(Arrays.asList("m1:0:[]", "m2:1:[com.missing]"), mResults);
	}

	@Test
	public void retriesEveryTwoSecondsAndBindsAgainAfterDisconnect() throws RemoteException {
		MessageCtrlManagerProxy proxy = new MessageCtrlManagerProxy(mApp);
		idle(2000);
		// Nothing is hosted yet, so after the first attempt the post is refused.
		assertFalse(proxy.postMessage(message("m1", OTHER)));

		hostService();
		idle(2000);
		// The next two-second retry binds and sends the held m1.
		assertEquals(1, mOtherMessages.size());

		proxy.registerMessageCallBack(mEventCallBack);
		ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);
		// Calls the proxy's own connection directly to act as a lost service.
		connection.onServiceDisconnected(mComponent);
		// The new service instance has no registration for this app until the proxy rebinds.
		hostService();
		Message message = message("in", mApp.getPackageName());
		// At 2999 ms the proxy has not rebound, so the service cannot reach this app and, with
		// from unset, sends no reply either.
		idle(2999);
		mService.postMessage(message);
		idle(0);
		assertTrue(mEvents.isEmpty());
		// At 3000 ms after the disconnect the rebind has run, so the test expects a three-second
		// delay here rather than two.
		idle(1);
		mService.postMessage(message);
		idle(0);
		assertEquals(Arrays.asList(message), mEvents);
	}

	@Test
	public void keepsMessagesUntilBoundUnlessRemoved() throws RemoteException {
		hostService();
		MessageCtrlManagerProxy proxy = new MessageCtrlManagerProxy(mApp);
		Message kept = message("kept", OTHER);
		Message removed = message("removed", OTHER);
		// The service is hosted, but the proxy only binds once the looper runs, so both posts are
		// refused and held.
		assertFalse(proxy.postMessage(kept, mResultCallBack));
		assertFalse(proxy.postMessage(removed, mResultCallBack));
		// Removing before the bind drops it from the held messages, so only kept is sent.
		proxy.removeMessage(removed);

		idle(2000);
		assertEquals(1, mOtherMessages.size());
		// The binder lives in this process, so the calls pass the same object rather than a
		// parcelled copy.
		assertSame(kept, mOtherMessages.get(0));
		assertEquals(Arrays.asList("kept:0:[]"), mResults);
	}

	@Test
	public void postsToItselfWithoutTheService() {
		MessageCtrlManagerProxy proxy = new MessageCtrlManagerProxy(mApp);
		proxy.registerMessageCallBack(mEventCallBack);
		Message message = message("self", mApp.getPackageName());

		assertTrue(proxy.postMessage(message, mResultCallBack));
		idle(0);
		assertEquals(1, mEvents.size());
		assertEquals("self", mEvents.get(0).getMessageId());
		// A message to the app's own package is delivered locally with result 0 and a null failure
		// list, unlike the "[]" the service path gives.
		assertEquals(Arrays.asList("self:0:null"), mResults);
	}

	@Test
	public void refusesAMessageWithNoTo() throws RemoteException {
		hostService();
		MessageCtrlManagerProxy proxy = new MessageCtrlManagerProxy(mApp);

		assertFalse(proxy.postMessage(message("none"), mResultCallBack));
		idle(2000);
		assertTrue(mOtherMessages.isEmpty());
		// Besides being refused, the message is not held either: nothing goes out after the bind.
		assertTrue(mResults.isEmpty());
	}

	@Test
	public void receivesMessagesOnlyInRegisteredCallBacks() throws RemoteException {
		hostService();
		MessageCtrlManagerProxy proxy = new MessageCtrlManagerProxy(mApp);
		final List<Message> unregistered = new ArrayList<Message>();
		MessageEventCallBack gone = new MessageEventCallBack() {
			@Override
			public boolean onMessageEvent(Message mesage) {
				return unregistered.add(mesage);
			}
		};
		proxy.registerMessageCallBack(mEventCallBack);
		proxy.registerMessageCallBack(gone);
		// Unregistering before the bind means gone never receives the event.
		proxy.unregisterMessageCallBack(gone);
		idle(2000);

		Message message = message("in", mApp.getPackageName());
		// Setting from to OTHER sends the service's reply to OTHER's action, not to this app.
		message.setFrom(OTHER);
		mService.postMessage(message);
		idle(0);
		assertEquals(Arrays.asList(message), mEvents);
		assertTrue(unregistered.isEmpty());
	}

	@Test
	public void resultCallBacksFollowTheirIds() throws RemoteException {
		hostService();
		MessageCtrlManagerProxy proxy = new MessageCtrlManagerProxy(mApp);
		idle(2000);
		MessageResultCallBack byCallBack = new MessageResultCallBack() {
			@Override
			public void onMessageResult(String messageId, int result, List<String> failureList) {
				mResults.add(messageId);
			}
		};
		proxy.registerMessageResultCallBack("kept", mResultCallBack);
		proxy.registerMessageResultCallBack("byCallBack", byCallBack);
		proxy.registerMessageResultCallBack("byId", mResultCallBack);
		// One callback is removed by object and one by id, so only kept should report a result;
		// byCallBack would have added a bare id.
		proxy.unregisterMessageResultCallBack(byCallBack);
		proxy.unregisterMessageResultCallBack("byId");

		assertTrue(proxy.postMessage(message("kept", OTHER)));
		assertTrue(proxy.postMessage(message("byCallBack", OTHER)));
		assertTrue(proxy.postMessage(message("byId", OTHER)));
		idle(0);
		assertEquals(3, mOtherMessages.size());
		assertEquals(Arrays.asList("kept:0:[]"), mResults);
	}

	@Test
	public void replyClientBroadcastsOnlyToASetAction() {
		MessageResultReply reply = new MessageResultReply(mApp);
		reply.replyClient("id", 1, new ArrayList<String>(Arrays.asList(OTHER)));
		// Before an action is set, replyClient broadcasts nothing.
		assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());

		reply.setReplayAction("reply.action");
		reply.replyClient("id", 1, new ArrayList<String>(Arrays.asList(OTHER)));
		Intent intent = shadowOf(mApp).getBroadcastIntents().get(0);
		assertEquals("reply.action", intent.getAction());
		assertEquals("id", MessageResultReply.getMessageId(intent));
		assertEquals(1, MessageResultReply.getMessageResult(intent));
		assertEquals(Arrays.asList(OTHER), MessageResultReply.getFailureList(intent));
	}

	@Test
	public void messageSurvivesAParcel() {
		Message message = message("id", "a", "b");
		message.setFrom("from");
		message.setType("type");
		message.setContentString("content");
		message.setContentParcelable(new ComponentName("pkg", "cls"));
		Binder binder = new Binder();
		message.setContentBinder(binder);

		Parcel parcel = Parcel.obtain();
		message.writeToParcel(parcel, 0);
		// Rewinding is needed so that createFromParcel reads from the start of what was written.
		parcel.setDataPosition(0);
		Message copy = Message.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals("id", copy.getMessageId());
		assertEquals("from", copy.getFrom());
		assertEquals(Arrays.asList("a", "b"), copy.getTo());
		assertEquals("type", copy.getType());
		assertEquals("content", copy.getContentString());
		assertEquals(new ComponentName("pkg", "cls"), copy.getContentParcelable());
		// The test expects the in-process Binder to come back as the same object rather than a
		// copy.
		assertSame(binder, copy.getContentBinder());
	}
}
