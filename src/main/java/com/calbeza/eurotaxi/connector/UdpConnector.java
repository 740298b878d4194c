/*
 * Talks to the dispatch server over one UDP socket. A receive thread reads datagrams from the
 * configured host, decodes them (gzipped or plain), parses the JSON and dispatches on its "type"
 * field to handlers. These handlers acknowledge each message, drop repeats and stale versions, and
 * notify the registered listeners. Outgoing messages are serialized with Gson, stamped with the
 * auth token, gzipped and sent to the configured UDP port on the same socket. bookOrder resends a
 * booking request while polling a volatile status field that the success, failure and
 * action-unavailable handlers set. startReceiving must run first, because only the receive loop
 * creates the socket and resolves the server address.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.calbeza.eurotaxi.AppConfig;
import com.calbeza.eurotaxi.EurotaxiApplication;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.OrderManager;
import com.calbeza.eurotaxi.Preferences;
import com.calbeza.eurotaxi.connector.messages.BookOrderMessage;
import com.calbeza.eurotaxi.connector.messages.BookingResultConfirmation;
import com.calbeza.eurotaxi.connector.messages.JSONConvertible;
import com.calbeza.eurotaxi.connector.messages.NewOrderConfirmation;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderConfirmation;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderConfirmation;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.service.TaxiService;
import com.calbeza.eurotaxi.utils.Logger;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class UdpConnector {
	private static final String TAG = UdpConnector.class.getCanonicalName();

    /**
     * Ids already handled, one set per message type. A resent message is acknowledged again but
     * not passed to listeners a second time. These sets only grow until reset clears them.
     */
    private final HashSet<Long> updateOrderIds = new HashSet<Long>();
    private final HashSet<Long> removeOrderIds = new HashSet<Long>();
    private final HashSet<Long> actionUnavailableIds = new HashSet<Long>();
	private final HashSet<Long> newOrderIds = new HashSet<Long>();
	private final HashSet<Long> bookingSuccessIds = new HashSet<Long>();
	/**
	 * Highest message id seen for each order id, shared by all message types through isOutdated.
	 */
	private final HashMap<Long, Long> lastOrderVersions = new HashMap<Long, Long>();

    DatagramSocket socket;
    /**
     * Reused for every receive; receive truncates any datagram longer than this buffer.
     */
    private byte[] receiveBuffer = new byte[576];

	/**
	 * Resolved from AppConfig.host by the receive loop; until that happens, buildPacket refuses to
	 * send.
	 */
	InetAddress serverAddress;

    ServerConnection serverInfo;
    ConnectionWatchdog keepAliveTracker;
    Preferences retryConfig;
    NotificationHelper notifier;
    OrderManager orderManager;
	Context context;

	String unfinishedBookingMessage;
	String bookingSuccessMessage;
	String removeOrderMessage;

	/**
	 * Added to every outgoing packet by buildPacket. This is a separate field from
	 * serverInfo.authToken, which only gates the bookOrder retry loop.
	 */
	public String authToken;

	/**
	 * Copy-on-write, so listeners can be added or removed while a notify loop is iterating.
	 */
	private CopyOnWriteArrayList<MessageListener> listeners = new CopyOnWriteArrayList<UdpConnector.MessageListener>();

	/**
	 * Clears the deduplication sets and the version map, after which previously seen ids are
	 * delivered to listeners again.
	 */
	public void reset()
	{
		actionUnavailableIds.clear();
        removeOrderIds.clear();
        updateOrderIds.clear();
        newOrderIds.clear();
        bookingSuccessIds.clear();
        lastOrderVersions.clear();
	}

    void sendNewOrderConfirmation(long id){
        sendMessage(new NewOrderConfirmation(id));
    }

    void sendRemoveOrderConfirmation(long id){
        sendMessage(new RemoveOrderConfirmation(id));
    }

    void sendBookingResultConfirmation(long id, long orderId){
        sendMessage(new BookingResultConfirmation(id, orderId));
    }

    void sendUpdateOrderConfirmation(long id){
        sendMessage(new UpdateOrderConfirmation(id));
    }
	
	private Thread receiveThread;
	
	/**
	 * Starts at most one receive thread; a second call while one is set only logs a warning.
	 */
	public void startReceiving()
	{
		Logger.info(TAG, "Turning receiver on");
		if (receiveThread != null) {
			Logger.warn(TAG, "Receiver already turned on");
			return;
		}
		receiveThread = new Thread("UdpConnector.receiveThread") {
			public void run() {
				receiveLoop();
			};
		};
		receiveThread.start();
	}
	
	/**
	 * Only interrupts the thread. The loop notices the flag after the next packet arrives, or
	 * through InterruptedException from the back-off sleep after an I/O error, so the thread can
	 * keep running after this call returns. Clearing the field lets startReceiving create a new
	 * thread straight away.
	 */
	public void stopReceiving()
	{
		Logger.info(TAG, "Turning receiver off");
		if (receiveThread != null) {
			receiveThread.interrupt();
			receiveThread = null;
		}
	}
	
	private void receiveLoop()
	{
		Logger.info(TAG, "runReceiveLoop");

		try {
            while (true) {
                try {

                    // The socket is created once, on an ephemeral local port, and kept across
                    // errors; the 30-second timeout makes receive return periodically.
                    if (socket == null) {
                        socket = new DatagramSocket();
                        socket.setSoTimeout(30 * 1000);
                    }

                    if (serverAddress == null) {
                        serverAddress = InetAddress.getByName(AppConfig.host);
                    }

                    while (true) {
                        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                        socket.receive(packet);
                        // Checked only after a packet arrives, so the packet that wakes a stopped
                        // thread is discarded.
                        if (Thread.interrupted()) {
                            Logger.info(TAG, "runReceiveLoop interrupted");
                            return;
                        }
                        // Datagrams from any other source address are ignored.
                        if (packet.getAddress().equals(serverAddress)) {
                            String packetString;
                            // The gzip check and the decompression take the whole buffer, while
                            // the plain path decodes only getLength bytes with the platform
                            // default charset.
                            if (GzipUtils.isGzipped(packet.getData())) {
                                packetString = GzipUtils.decompress(packet.getData());
                            } else {
                                packetString = new String(packet.getData(), 0, packet.getLength());
                            }
                            Logger.debug(TAG, "Received UDP packet. packet =  " + packetString);
                            onUdpMessage(packetString);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout only restarts the outer loop with the same socket and address.
                    Logger.warn(TAG, "Timeout when reading from socket");
                } catch (IOException e) {
                    Logger.warn(TAG, "Unknown error when receiving messages", e);
                    // Any other I/O error waits 15 seconds before retrying; an interrupt during
                    // this sleep ends the loop.
                    Thread.sleep(15 * 1000);
                }
            }
        } catch (InterruptedException e) {
			Logger.info(TAG, "runReceiveLoop interrupted", e);
		} finally {
			Logger.info(TAG, "runReceiveLoop end");
		}
	}
	
	void onUdpMessage(String packetString) {
		// Every packet from the server counts as activity for the keep-alive tracker, including
		// one that then fails to parse.
		keepAliveTracker.setLastActivityTime(new Date().getTime());
		try {
			JSONObject json = new JSONObject(packetString);
			dispatchMessage(packetString, json);
		} catch (JSONException e) {
			Logger.info(TAG, "Failed to parse UDP message", e);
		}
	}
	
	private void dispatchMessage(String packetString, JSONObject json) throws JSONException {
		// A missing "type" key throws JSONException, which onUdpMessage logs. Keep-alive,
		// unactiveDriver and emptyImei messages go straight to listeners with no acknowledgement
		// or deduplication.
		switch (json.getString("type")) {
		case "newOrderSending":
			handleNewOrder(packetString, json);
			break;
		case "bookingSuccessNotification":
			handleBookingSuccess(json);
			break;
        case "bookingFailedNotification":
			handleBookingFailed(packetString, json);
			break;
        case "orderRemoval":
			handleOrderRemoval(packetString, json);
			break;
        case "orderUpdate":
			handleOrderUpdate(packetString, json);
			break;
        case "receiveKeepAlive":
			notifyKeepAlive(packetString);
			break;
        case "actionUnavailable":
			handleActionUnavailable(json);
			break;
		case "unactiveDriver":
			notifyUnactiveDriver(json);
			break;
		case "emptyImei":
			notifyEmptyImei(json);
			break;
		default:
			Logger.error(TAG, "Received unknown JSON. received = " + packetString);
			break;
        }
	}

	protected void handleOrderUpdate(String packetString, JSONObject json) throws JSONException {
        long orderId = json.getLong("orderId");
        long id = json.getLong("id");
        // The acknowledgement goes out before the duplicate check, so a server resend is
        // acknowledged again even though listeners see the message only once.
        sendUpdateOrderConfirmation(id);
        if(updateOrderIds.contains(id)){
            return;
        }else{
            updateOrderIds.add(id);
        }

		// Updates are always delivered; only the latest version is recorded
		isOutdated(orderId, id);

        notifyOrderUpdate(packetString);
	}

	// Returns true if a message with the same or a newer id was already seen for this order
	private boolean isOutdated(long orderId, long version) {
		// Example: with version 10 stored for order 7, a message with id 9 or 10 is outdated,
		// while id 12 is stored and passes. Because the map is shared, an update with id 12 makes
		// a later removal with id 11 for the same order outdated.
		Long currentVersion = lastOrderVersions.get(orderId);
		if(currentVersion != null && currentVersion >= version){
			return true;
		}else{
			lastOrderVersions.put(orderId, version);
			return false;
		}
	}

	protected void notifyOrderUpdate(String packetString) {
        // Listener payloads are re-parsed from the raw packet string into typed messages.
        UpdateOrderMessage message = UpdateOrderMessage.fromJson(packetString);
        for (MessageListener listener : listeners) {
			listener.onOrderUpdate(message);
		}
	}

	protected void notifyKeepAlive(String packetString) {
        ReceiveKeepAliveMessage msg = ReceiveKeepAliveMessage.fromJson(packetString);
        for (MessageListener listener : listeners) {
			listener.onKeepAlive(msg);
		}
	}

	protected void handleOrderRemoval(String packetString, JSONObject json) throws JSONException {
        long orderId = json.getLong("orderId");
        long id = json.getLong("id");
        sendRemoveOrderConfirmation(id);
        if(removeOrderIds.contains(id)){
            return;
        }else{
            removeOrderIds.add(id);
        }

		// The id was recorded in removeOrderIds before this check, so a stale removal stays
		// dropped even when it is resent.
		if(isOutdated(orderId, id))
			return;

        notifyOrderRemoval(packetString);
	}

	protected void notifyOrderRemoval(String packetString) {
        RemoveOrderMessage message = RemoveOrderMessage.fromJson(packetString);
        for (MessageListener listener : listeners) {
			listener.onOrderRemoval(message);
		}
	}

	protected void handleNewOrder(String packetString, JSONObject json) throws JSONException {
        long orderId = json.getLong("orderId");
        long id = json.getLong("id");
        sendNewOrderConfirmation(id);
        if(newOrderIds.contains(id)){
            return;
        }else{
            newOrderIds.add(id);
        }

		if(isOutdated(orderId, id))
			return;

        notifyNewOrder(packetString);
	}

	protected void notifyNewOrder(String packetString) {
        com.calbeza.eurotaxi.connector.messages.NewOrderMessage message = NewOrderMessage.fromJson(packetString);
        for (MessageListener listener : listeners) {
			listener.onNewOrder(message);
		}
	}

	protected void handleBookingFailed(String packetString, JSONObject json) throws JSONException {
        long orderId = json.getLong("orderId");
        // Failures are not deduplicated. Each repeat is acknowledged, forwarded to listeners as an
        // order removal parsed from the failure packet, and checked against the current booking.
        sendBookingResultConfirmation(json.getLong("id"), orderId);

        notifyOrderRemoval(packetString);

        onBookingFailed(orderId);
	}

    protected void onBookingFailed(long orderId) {
        BookOrderMessage booking = currentBookingMessage;
        // Only a failure for the order currently being booked changes bookingStatus, which ends
        // bookOrder's wait.
        if(booking != null && orderId == booking.id){
            bookingStatus = BookingResult.UNSUCCESSFULL_BOOKING;
            notifier.showPrompt(TaxiService.getInstance(), removeOrderMessage, false);

        }else{
			Logger.warn(TAG, "Received wrong booking failed notification. receivedId = " + orderId + ", expectedId = " + currentBookingMessage);
		}
    }

    protected void handleBookingSuccess(JSONObject json) throws JSONException {
        long orderId = json.getLong("orderId");
        long id = json.getLong("id");
        sendBookingResultConfirmation(id, orderId);
        if(bookingSuccessIds.contains(id)){
            return;
        }else{
            bookingSuccessIds.add(id);
        }

		if(isOutdated(orderId, id))
			return;

        notifyBookingSuccess(json, orderId);
	}

    /**
     * Listeners receive the raw JSON first. A success for the current booking only sets the status
     * for bookOrder. Any other success removes that order from orderManager and, when the order
     * was found, prompts with the success text and the order's route joined by commas.
     */
    protected void notifyBookingSuccess(JSONObject json, long orderId) {
        for (MessageListener listener : listeners) {
			listener.onBookingSuccess(json);
		}

		BookOrderMessage booking = currentBookingMessage;
		if(booking != null && orderId == booking.id){
			bookingStatus = BookingResult.SUCCESSFULL_BOOKING;
		}else{
			Logger.warn(TAG, "Received wrong booking order confirmation. receivedId = " + orderId + ", currentBooking = " + currentBookingMessage);
			Order order = orderManager.removeOrderById(orderId);
			if(order != null){
				notifier.showPrompt(TaxiService.getInstance(), bookingSuccessMessage + ": " + StringUtils.arrayToDelimitedString(order.extendedRoute, ", "), true);
			}else{
				Logger.warn(TAG, "Received booking order confirmation, but couldn't find it in OrderManager. orderId = " + orderId);
			}
		}
    }

    protected void handleActionUnavailable(JSONObject json) throws JSONException {
        long messageId = json.getLong("messageId");

        // The status is set before the duplicate check, so even a repeated message ends a
        // bookOrder wait with ACTION_UNAVAILABLE. This type is keyed by "messageId" and sends no
        // acknowledgement.
        bookingStatus = BookingResult.ACTION_UNAVAILABLE;
        if(actionUnavailableIds.contains(messageId)){
            return;
        }else{
            actionUnavailableIds.add(messageId);
        }

        notifyActionUnavailable(json.getString("errorMessage"));
	}

    protected void notifyActionUnavailable(String errorMessage) {
        for (MessageListener listener : listeners) {
			listener.onActionUnavailable(errorMessage);
		}
    }

	protected void notifyUnactiveDriver(JSONObject json) {
		try {
			for (MessageListener listener : listeners) {
				// A missing "errorMessage" throws before the first listener is called, so no
				// listener is notified.
				listener.onUnactiveDriver(json.getString("errorMessage"));
			}
		} catch (JSONException e) {
			Logger.info(TAG, "Failed to receive UDP message", e);
		}
	}

	protected void notifyEmptyImei(JSONObject json) {
		try {
			for (MessageListener listener : listeners) {
				listener.onEmptyImei(json.getString("errorMessage"));
			}
		} catch (JSONException e) {
			Logger.info(TAG, "Failed to receive UDP message", e);
		}
	}

	private DatagramPacket buildPacket(JSONObject json) throws ServerUnavailableException, IOException {
		try {
			// serverAddress is set only by the receive loop, so a send made before the host has
			// been resolved fails here.
			if (serverAddress == null) {
				throw new ServerUnavailableException();
			}

			// Overwrites any authToken the message already carries; with org.json, putting a null
			// value removes the key.
			json.put("authToken", authToken);

			byte[] bytes = GzipUtils.compress(json.toString());
			return new DatagramPacket(bytes, bytes.length, serverAddress, AppConfig.udpPort);
		} catch (UnsupportedEncodingException e) {
			// Keep the auth token out of the log
			json.remove("authToken");
			Logger.info(TAG, "Received message of unsupported encoding. message = " + json, e);
			throw new IllegalStateException(e);
		} catch (JSONException e) {
			Logger.warn(TAG, "Failed to put authToken to JSON. message = " + json, e);
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Volatile and package-visible: bookOrder sets it, and the success and failure handlers read
	 * it on other threads to match the order id.
	 */
	volatile BookOrderMessage currentBookingMessage;
	private volatile BookingResult bookingStatus;

	/**
	 * Blocks the calling thread. It sends the booking, sleeps, and polls bookingStatus, resending
	 * with a growing delay until a handler sets a status, the summed delays reach the maximum, or
	 * serverInfo.authToken becomes null. A booking already in progress only triggers a warning and
	 * is then replaced.
	 */
	public BookingResult bookOrder(long orderId, int deliveryTime) throws InterruptedException, JSONException {
		Logger.info(TAG, "Booking order. id = " + orderId + ", deliveryTime = " + deliveryTime);

		if(currentBookingMessage != null){
			Logger.warn(TAG, "Tried to book new order while existing booking is in progress");
			showToast(unfinishedBookingMessage);
		}
		// A delivery time of zero is sent as null.
		if(deliveryTime != 0){
			currentBookingMessage = new BookOrderMessage(orderId, deliveryTime);
		}else{
			currentBookingMessage = new BookOrderMessage(orderId, null);
		}

		this.bookingStatus = null;

		int delay = retryConfig.getUdpMinMessageWaitingTimeMs();
		// retry adds up each next delay but not the first sleep. Example with a minimum of 1000
		// ms, a maximum of 5000 ms, multiplier 2 and coefficient 0: sleep 1000, retry becomes
		// 2000; sleep 2000, retry becomes 6000 and the loop ends, returning LOST_CONNECTION after
		// about 3000 ms of waiting.
		for (int retry = 0; retry < retryConfig.getUdpMaxMessageTotalWaitingTimeMs() && serverInfo.authToken != null;) {
			sendMessage(currentBookingMessage);
			Thread.sleep((long) delay);
			if (bookingStatus != null) {
				currentBookingMessage = null;
				return bookingStatus;
			}
			delay = nextRetryDelay(delay);
			retry += delay;
		}
		currentBookingMessage = null;
		return BookingResult.LOST_CONNECTION;
	}

	private int nextRetryDelay(int delay)
	{
		// The next delay is the multiplier times the current delay plus random jitter below the
		// coefficient times the current delay, truncated to an int. For example, delay 1000 with
		// multiplier 2 and coefficient 0.5 gives from 2000 up to 2499.
		return (int) ((int) (retryConfig.getUdpWaitingRattlingCoefficient() * Math.random() * delay) + retryConfig.getUdpWaitingMultiplier() * delay);
	}

    void showToast(String text) {
        Toast.makeText(EurotaxiApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    void sendMessage(JSONConvertible message)
	{
        // Transient fields are left out of the JSON; a new Gson instance is built on every call.
        String jsonString = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create().toJson(message);

		try {
			JSONObject json = new JSONObject(jsonString);
			Logger.info(TAG, "Sending UDP message. jsonString = " + jsonString);
			DatagramPacket packet = buildPacket(json);
            // With no socket yet, the message is dropped after a warning. Every failure in this
            // method is logged and swallowed, so callers are not told that the send failed.
            if (socket != null) {
                socket.send(packet);
            } else{
                Log.w(TAG, "UDP socket not opened yet");
            }
		} catch (JSONException e) {
			Logger.warn(TAG, "Failed to convert message to JSON. message = " + message, e);
		} catch (SocketException e) {
			Logger.warn(TAG, "Failed to send message because of SocketException", e);
		} catch (IOException e) {
			Logger.warn(TAG, "Failed to send message because of IOException", e);
		} catch (ServerUnavailableException e) {
			Logger.warn(TAG, "Failed to send message because of ServerUnavailableException", e);
		}
	}

	public void addListener(MessageListener listener)
	{
		// Adding the same listener twice has no effect.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(MessageListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Callbacks for the dispatched message types; each one runs on whichever thread calls the
	 * matching notify method.
	 */
	public interface MessageListener
	{
		void onOrderUpdate(UpdateOrderMessage message);
		void onKeepAlive(ReceiveKeepAliveMessage message);
		void onOrderRemoval(RemoveOrderMessage message);
		void onNewOrder(com.calbeza.eurotaxi.connector.messages.NewOrderMessage message);
		void onBookingSuccess(JSONObject json);
        void onActionUnavailable(String errorMessage);
		void onUnactiveDriver(String errorMessage);
		void onEmptyImei(String errorMessage);
	}

}
