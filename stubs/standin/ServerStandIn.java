// Stands in for the app's servers: the PHP server (home.php?function=<action>), its file host, the
// Firebase Functions callables and Firestore. A small HTTP server on
// 127.0.0.1 that does each action's work on what it holds in memory. Tests put data in and read
// back what arrived through its plain Java methods; nothing paid is unlocked unless a test did so.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class ServerStandIn {

	/** A PHP action: the request in, the body out. */
	private interface Action {
		String run(Request request) throws Exception;
	}

	/** A Functions callable: the "data" object in, the "result" value out. */
	private interface Callable {
		Object call(JSONObject data) throws Exception;
	}

	/** A callable's failure: the app's task fails with this message. */
	private static class CallableError extends Exception {
		CallableError(String message) {
			super(message);
		}
	}

	public static class Account {
		public String email;
		public String passwordMd5;
		public String name;
		public boolean verified;
		public String verificationCode;
	}

	/**
	 * One coupon. A test passcode has testId (CouponActivity), a purchase discount has
	 * discountPercent (and optionally product), a video-test coupon has productId and quantity.
	 */
	public static class Coupon {
		public final String code;
		public String testId;
		public String testType = "speaking";
		public String sectionInstruction;
		public boolean sampleTest;
		public boolean scoreReport = true;
		public boolean loginRequired = true;
		public String company = "";
		public int discountPercent;
		public String product;
		public String productId;
		public int quantity;
		public int usesLeft = 1;
		public final List<String> usedBy = new ArrayList<>();

		Coupon(String code) {
			this.code = code;
		}
	}

	/** A certified test given to a user (by a coupon, a demo registration or a test). */
	public static class UserTest {
		public String email;
		public String testId;
		public String paymentId;
		public String state = "active";
		public String createdAt;
		public boolean used;
		/** Registered by addDemoTestId: the app plays it from its assets; getTestData refuses it. */
		public boolean demo;
	}

	public static class Transaction {
		public String id;
		public String email;
		public String amount;
		public String product;
		public String currency;
		public String channel;
		public String status = "initiated";
		public String paymentId;
		public String createdAt;
		public boolean active;
	}

	private HttpServer server;
	private final Random random = new Random();
	private final Map<String, Action> actions = new HashMap<>();
	private final Map<String, Callable> callables = new HashMap<>();

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> helloCodes = new HashMap<>();
	private final Map<String, String> referrers = new HashMap<>();
	private final Map<String, Map<String, String>> userDetails = new HashMap<>();
	private final Map<String, String> tests = new HashMap<>();
	private final List<UserTest> userTests = new ArrayList<>();
	/** e-mail -> the test the server picked for the user's payment, which the app names "-1" or "". */
	private final Map<String, String> testsOfPayments = new HashMap<>();
	private final Map<String, List<Map<String, String>>> responses = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Coupon> coupons = new HashMap<>();
	private final List<Transaction> transactions = new ArrayList<>();
	private final List<Map<String, String>> students = new ArrayList<>();
	private final List<Map<String, String>> competitionEntries = new ArrayList<>();
	private final Map<String, String> pushTokens = new HashMap<>();
	private final List<String> crashLogs = new ArrayList<>();
	private final List<String> mails = new ArrayList<>();
	private final Map<String, JSONObject> pageDetails = new HashMap<>();
	private final Map<String, LinkedHashMap<String, JSONObject>> firestore = new HashMap<>();
	private final Map<String, JSONObject> hesTests = new HashMap<>();
	private final List<JSONObject> hesResponses = new ArrayList<>();
	private final Map<String, String> hesStatuses = new HashMap<>();
	private final Map<String, Integer> products = new HashMap<>();

	public ServerStandIn() {
		actions.put("makeUserSignUp", this::makeUserSignUp);
		actions.put("makeUserWebSignUp", this::makeUserWebSignUp);
		actions.put("makeUserWebLogin", this::makeUserWebLogin);
		actions.put("verifyUser", this::verifyUser);
		actions.put("resendVerificationLink", this::resendVerificationLink);
		actions.put("CheckVerification", this::checkVerification);
		actions.put("resetEmail", this::resetEmail);
		actions.put("forgotPasswordWebLogin", this::forgotPasswordWebLogin);
		actions.put("resetForgotPassword", this::resetForgotPassword);
		actions.put("sendUserDetails", this::sendUserDetails);
		actions.put("getUserHelloCode", this::getUserHelloCode);
		actions.put("acceptReferralRequestNew", this::acceptReferralRequestNew);
		actions.put("getCouponDetails", this::getCouponDetails);
		actions.put("doCouponValidationForTestApp", this::doCouponValidationForTestApp);
		actions.put("applyDiscountCouponCode", this::applyDiscountCouponCode);
		actions.put("EnableCouponCode", this::enableCouponCode);
		actions.put("sendEmailForApplyingCoupon", this::sendEmailForApplyingCoupon);
		actions.put("initiateTransaction", this::initiateTransaction);
		actions.put("getTestData", this::getTestData);
		actions.put("addDemoTestId", this::addDemoTestId);
		actions.put("setTestStatus", this::setTestStatus);
		actions.put("usedTest", this::usedTest);
		actions.put("sendEmailForTestCompletion", this::sendEmailForTestCompletion);
		actions.put("saveUserResponse", this::saveUserResponse);
		actions.put("uploadMediaFile", this::uploadMediaFile);
		actions.put("getCourseVersionList", this::getCourseVersionList);
		actions.put("saveTestUserGCM", this::saveTestUserGCM);
		actions.put("logCrashReport", this::logCrashReport);
		actions.put("saveStudentDetails", this::saveStudentDetails);
		actions.put("setCompetitionDataAndUpload", this::setCompetitionDataAndUpload);

		callables.put("getHESTest", this::getHESTest);
		callables.put("getSignedUrlForFile", this::getSignedUrlForFile);
		callables.put("saveHESTestResponse", this::saveHESTestResponse);
		callables.put("setTestStatus", this::setHESTestStatus);
		callables.put("getPaymentStatus", this::getPaymentStatus);
		callables.put("applyCouponCode", this::applyCouponCode);
		callables.put("consumeProduct", this::consumeProduct);
	}

	// ---------------------------------------------------------------- server

	/** Starts on a free port of 127.0.0.1 and returns the server setting for the app. */
	public String start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return baseUrl();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The value for CAServerInterface.setServerUrl. */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/english-app/home.php";
	}

	/** Where a file put in with putFile(path, ...) is served (GET). */
	public String fileUrl(String path) {
		return "http://127.0.0.1:" + port() + "/files/" + path;
	}

	private void handle(HttpExchange exchange) {
		try {
			// A stored file is served at /files/<path>, and at /<path> itself.
			String path = exchange.getRequestURI().getPath();
			byte[] file;
			synchronized (this) {
				file = files.get(path.startsWith("/files/") ? path.substring(7) : path.substring(1));
			}
			if (file != null || path.startsWith("/files/")) {
				send(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
				return;
			}
			Request request = Request.read(exchange);
			String function = request.get("function");
			int status = 200;
			String body;
			synchronized (this) {
				try {
					if (request.json != null && "firestore".equals(function)) {
						body = firestore(request.json).toString();
					} else if (request.json != null && callables.containsKey(function)) {
						// Data that is missing or not an object reaches the callable as an empty
						// object, whereas a deployed callable receives whatever JSON value the
						// client sent.
						JSONObject data = request.json.optJSONObject("data");
						Object result = callables.get(function).call(data == null ? new JSONObject() : data);
						body = new JSONObject().put("result", result == null ? JSONObject.NULL : result).toString();
					} else if (actions.containsKey(function)) {
						if ((request.get("testId").isEmpty() || "-1".equals(request.get("testId"))) && testsOfPayments.containsKey(request.get("email").toLowerCase())) {
							request.params.put("testId", testsOfPayments.get(request.get("email").toLowerCase()));
						}
						body = actions.get(function).run(request);
					} else {
						status = 404;
						body = new JSONObject().put("error", "Unknown function " + function).toString();
					}
				} catch (CallableError e) {
					// The callable protocol's error body.
					status = 400;
					body = json("error", json("status", "FAILED_PRECONDITION", "message", e.getMessage())).toString();
				}
			}
			send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(exchange, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A JSON object from key, value pairs. */
	private static JSONObject json(Object... keyValues) throws Exception {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			object.put((String) keyValues[i], keyValues[i + 1]);
		}
		return object;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static String md5(String text) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		String hex = new BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
		while (hex.length() < 32) {
			hex = "0" + hex;
		}
		return hex;
	}

	private String newCode() {
		return String.valueOf(100000 + random.nextInt(900000));
	}

	// ---------------------------------------------------------------- accounts

	private Account createAccount(String email, String password, String name) throws Exception {
		Account account = new Account();
		account.email = email;
		account.passwordMd5 = md5(password);
		account.name = name;
		account.verificationCode = newCode();
		accounts.put(email.toLowerCase(), account);
		mails.add("verification " + email);
		return account;
	}

	private Account account(Request request, String key) {
		return accounts.get(request.get(key).toLowerCase());
	}

	/** 6 created, 7 exists and verified, 25 exists and not verified. */
	private String makeUserSignUp(Request request) throws Exception {
		Account account = account(request, "email");
		if (account != null) {
			return json("success", account.verified ? 7 : 25).toString();
		}
		if (request.get("email").isEmpty() || request.get("password").isEmpty()) {
			return json("success", 0).toString();
		}
		createAccount(request.get("email"), request.get("password"), request.get("userName"));
		return json("success", 6).toString();
	}

	/** {"success":{"status":true}}, or status false with code 17 when the e-mail is taken. */
	private String makeUserWebSignUp(Request request) throws Exception {
		if (account(request, "email") != null) {
			return json("success", json("status", false, "code", 17)).toString();
		}
		if (!request.get("email").contains("@") || request.get("password").isEmpty()) {
			return json("success", json("status", false, "code", 0)).toString();
		}
		createAccount(request.get("email"), request.get("password"), (request.get("firstName") + " " + request.get("lastName")).trim());
		return json("success", json("status", true)).toString();
	}

	/**
	 * success: [{"code":c}, {"paymentHistory":[..]} or null, {"testData":[..]}]; code 1 logged in,
	 * 2 not verified, 4 unknown e-mail, 5 wrong password, 6 neither given.
	 */
	private String makeUserWebLogin(Request request) throws Exception {
		String email = request.get("email");
		Account account = account(request, "email");
		int code;
		if (account == null) {
			code = email.isEmpty() && request.get("password").isEmpty() ? 6 : 4;
		} else if (!account.passwordMd5.equals(md5(request.get("password")))) {
			code = 5;
		} else {
			code = account.verified ? 1 : 2;
		}
		JSONArray success = new JSONArray().put(json("code", code));
		if (code == 1) {
			JSONArray payments = new JSONArray();
			for (Transaction t : transactions) {
				if (t.email.equalsIgnoreCase(email)) {
					JSONObject payment = json("transactionId", t.id, "emailId", t.email, "isActive", t.active ? 1 : 0,
							"paymentStatus", t.status, "createdAt", t.createdAt, "amount", t.amount);
					if (t.paymentId != null) {
						payment.put("paymentId", t.paymentId);
					}
					payments.put(payment);
				}
			}
			success.put(payments.length() > 0 ? json("paymentHistory", payments) : JSONObject.NULL);
			JSONArray testData = new JSONArray();
			for (UserTest test : userTests) {
				if (test.email.equalsIgnoreCase(email)) {
					testData.put(json("testId", test.testId, "paymentId", test.paymentId, "language", "English",
							"testState", test.state, "testScore", score(test.testId), "createdAt", test.createdAt));
				}
			}
			success.put(json("testData", testData));
			if (!request.get("gcmId").isEmpty()) {
				pushTokens.put(email, request.get("gcmId"));
			}
		}
		return json("success", success).toString();
	}

	/** 23 verified with the right code, 24 otherwise. */
	private String verifyUser(Request request) throws Exception {
		Account account = account(request, "email");
		if (account == null || !account.verificationCode.equals(request.get("verificationCode"))) {
			return json("success", 24).toString();
		}
		account.verified = true;
		return json("success", 23).toString();
	}

	/** 13 sent, 14 no such e-mail. */
	private String resendVerificationLink(Request request) throws Exception {
		Account account = account(request, "email");
		if (account == null) {
			return json("success", 14).toString();
		}
		mails.add("verification " + account.email);
		return json("success", 13).toString();
	}

	/** 15 verified, 16 not verified, 17 no such e-mail. */
	private String checkVerification(Request request) throws Exception {
		Account account = account(request, "email");
		return json("success", account == null ? 17 : account.verified ? 15 : 16).toString();
	}

	/**
	 * 18 moved (to be verified again), 19 no such old e-mail, 20 wrong password, 22 new e-mail
	 * taken. The app sends the password as its MD5.
	 */
	private String resetEmail(Request request) throws Exception {
		Account account = account(request, "oldEmail");
		int code;
		if (account == null) {
			code = 19;
		} else if (!account.passwordMd5.equals(request.get("password"))) {
			code = 20;
		} else if (account(request, "newEmail") != null || !request.get("newEmail").contains("@")) {
			code = 22;
		} else {
			accounts.remove(account.email.toLowerCase());
			account.email = request.get("newEmail");
			account.verified = false;
			account.verificationCode = newCode();
			accounts.put(account.email.toLowerCase(), account);
			mails.add("verification " + account.email);
			code = 18;
		}
		return json("success", code).toString();
	}

	/** {"success":8} and a new code mailed, or 9 for an unknown e-mail. */
	private String forgotPasswordWebLogin(Request request) throws Exception {
		Account account = account(request, "email");
		if (account == null) {
			return json("success", 9).toString();
		}
		account.verificationCode = newCode();
		mails.add("password " + account.email);
		return json("success", 8).toString();
	}

	/** {"success":10} when the mailed code matches (the new password is set), 11 wrong code, 12 no such e-mail. */
	private String resetForgotPassword(Request request) throws Exception {
		Account account = account(request, "email");
		if (account == null) {
			return json("success", 12).toString();
		}
		if (!account.verificationCode.equals(request.get("verificationCode")) || request.get("password").isEmpty()) {
			return json("success", 11).toString();
		}
		account.passwordMd5 = md5(request.get("password"));
		account.verified = true;
		return json("success", 10).toString();
	}

	/** Keeps every parameter sent for the e-mail: {"success":1}, or 0 and an error without one. */
	private String sendUserDetails(Request request) throws Exception {
		if (!request.get("email").contains("@")) {
			return json("success", 0, "error", "Invalid email").toString();
		}
		userDetails.put(request.get("email").toLowerCase(), new HashMap<>(request.params));
		return json("success", 1).toString();
	}

	private String helloCodeOf(String email) {
		String code = helloCodes.get(email.toLowerCase());
		if (code == null) {
			code = "HE" + (1000 + helloCodes.size());
			helloCodes.put(email.toLowerCase(), code);
		}
		return code;
	}

	/** {"success":{"helloCode":..}}: the user's referral code, made on first ask. */
	private String getUserHelloCode(Request request) throws Exception {
		if (!request.get("email").contains("@")) {
			return json("error", "Invalid email").toString();
		}
		return json("success", json("helloCode", helloCodeOf(request.get("email")))).toString();
	}

	/** Records who referred the user: {"success":..} or {"error":..}. */
	private String acceptReferralRequestNew(Request request) throws Exception {
		String email = request.get("email").toLowerCase();
		String referrer = null;
		for (Map.Entry<String, String> entry : helloCodes.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(request.get("helloCode"))) {
				referrer = entry.getKey();
			}
		}
		if (!email.contains("@")) {
			return json("error", "Please login first.").toString();
		} else if (referrer == null) {
			return json("error", "Invalid Hello Code.").toString();
		} else if (referrer.equals(email)) {
			return json("error", "You cannot use your own Hello Code.").toString();
		} else if (referrers.containsKey(email)) {
			return json("error", "You have already used a Hello Code.").toString();
		}
		referrers.put(email, referrer);
		return json("success", "Referral accepted").toString();
	}

	// ---------------------------------------------------------------- coupons and payments

	private JSONObject testPreference(Coupon coupon) throws Exception {
		return json("sample_test", String.valueOf(coupon.sampleTest), "score_report", String.valueOf(coupon.scoreReport),
				"testType", coupon.testType, "isLogin", String.valueOf(coupon.loginRequired));
	}

	/** {"success":{"testPreference":{..}}} for a test passcode with uses left, else {"error":..}. */
	private String getCouponDetails(Request request) throws Exception {
		Coupon coupon = coupons.get(request.get("coupon"));
		if (coupon == null || coupon.testId == null) {
			return json("error", "Invalid coupon code.").toString();
		}
		if (coupon.usesLeft <= 0) {
			return json("error", "Coupon code already used.").toString();
		}
		return json("success", json("testPreference", testPreference(coupon), "company", coupon.company)).toString();
	}

	/**
	 * Gives the coupon's test to user_id: {"success":{"status":1,"message",..,"testPreference",
	 * "company"},"testId","testType"[,"sectionInstruction"]}; status 0 invalid, -1 used up.
	 */
	private String doCouponValidationForTestApp(Request request) throws Exception {
		Coupon coupon = coupons.get(request.get("coupon_code"));
		String email = request.get("user_id");
		if (coupon == null || coupon.testId == null || !email.contains("@")) {
			return json("success", json("status", 0, "message", "Invalid coupon code.")).toString();
		}
		if (coupon.usesLeft <= 0 || coupon.usedBy.contains(email.toLowerCase())) {
			return json("success", json("status", -1, "message", "Coupon code already used.")).toString();
		}
		coupon.usesLeft--;
		coupon.usedBy.add(email.toLowerCase());
		giveTest(email, coupon.testId, "coupon_" + coupon.code);
		JSONObject answer = json("success", json("status", 1, "message", "Coupon code applied.",
				"testPreference", testPreference(coupon), "company", coupon.company),
				"testId", coupon.testId, "testType", coupon.testType);
		if (coupon.sectionInstruction != null) {
			answer.put("sectionInstruction", coupon.sectionInstruction);
		}
		return answer.toString();
	}

	/** {"success":"<percent>"} for a discount coupon of this product with uses left, else {"error":..}. */
	private String applyDiscountCouponCode(Request request) throws Exception {
		Coupon coupon = coupons.get(request.get("couponCode"));
		String email = request.get("email").toLowerCase();
		if (coupon == null || coupon.discountPercent <= 0 || !email.contains("@")
				|| (coupon.product != null && !coupon.product.equals(request.get("product")))) {
			return json("error", "Invalid coupon code.").toString();
		}
		if (coupon.usesLeft <= 0 || coupon.usedBy.contains(email)) {
			return json("error", "Coupon code already used.").toString();
		}
		coupon.usesLeft--;
		coupon.usedBy.add(email);
		if (coupon.discountPercent >= 100) {
			Transaction transaction = newTransaction(request.get("email"), "0", request.get("product"), "INR", "coupon");
			transaction.status = "success";
			transaction.active = true;
			transaction.paymentId = "coupon_" + coupon.code;
		}
		return json("success", String.valueOf(coupon.discountPercent)).toString();
	}

	/** Takes back a discount coupon this e-mail applied: {"success":..} or {"error":..}. */
	private String enableCouponCode(Request request) throws Exception {
		Coupon coupon = coupons.get(request.get("couponCode"));
		if (coupon == null || !coupon.usedBy.remove(request.get("email").toLowerCase())) {
			return json("error", "Invalid coupon code.").toString();
		}
		coupon.usesLeft++;
		return json("success", "Coupon code enabled.").toString();
	}

	/**
	 * The raw body "\ufeffsuccess" once a 100% coupon this e-mail applied is mailed to its account,
	 * else "error" (also when the e-mail has no account to mail).
	 */
	private String sendEmailForApplyingCoupon(Request request) {
		Coupon coupon = coupons.get(request.get("couponCode"));
		String email = request.get("email").toLowerCase();
		if (coupon == null || coupon.discountPercent < 100 || !coupon.usedBy.contains(email) || !accounts.containsKey(email)) {
			return "error";
		}
		mails.add("coupon " + email + " " + coupon.code);
		return "\ufeffsuccess";
	}

	private Transaction newTransaction(String email, String amount, String product, String currency, String channel) {
		Transaction transaction = new Transaction();
		transaction.id = "TXN" + (1000 + transactions.size());
		transaction.email = email;
		transaction.amount = amount;
		transaction.product = product;
		transaction.currency = currency;
		transaction.channel = channel;
		transaction.createdAt = now();
		transactions.add(transaction);
		return transaction;
	}

	/** {"success":"<transaction id>"}: an initiated, unpaid transaction; else {"error":..}. */
	private String initiateTransaction(Request request) throws Exception {
		if (!request.get("email").contains("@")) {
			return json("error", "Invalid email").toString();
		}
		try {
			Float.parseFloat(request.get("amount"));
		} catch (NumberFormatException e) {
			return json("error", "Invalid amount").toString();
		}
		Transaction transaction = newTransaction(request.get("email"), request.get("amount"), request.get("product"),
				request.get("currency"), request.get("paymentChannel"));
		return json("success", transaction.id).toString();
	}

	// ---------------------------------------------------------------- certified tests

	private UserTest giveTest(String email, String testId, String paymentId) {
		UserTest test = userTest(email, testId);
		if (test == null) {
			test = new UserTest();
			test.email = email;
			test.testId = testId;
			test.createdAt = now();
			userTests.add(test);
		}
		test.paymentId = paymentId;
		return test;
	}

	private UserTest userTest(String email, String testId) {
		for (UserTest test : userTests) {
			if (test.email.equalsIgnoreCase(email) && test.testId.equals(testId)) {
				return test;
			}
		}
		return null;
	}

	private int score(String testId) {
		int score = 0;
		for (Map<String, String> response : responses.getOrDefault(testId, new ArrayList<>())) {
			try {
				score += Math.round(Float.parseFloat(response.get("score")));
			} catch (RuntimeException ignored) {
			}
		}
		return score;
	}

	/**
	 * {"success":1,"data":"<test JSON>"} for a (not demo) test given to this e-mail, else {"success":0,"error":..}.
	 * Without a test id (the app sends "-1") the server picks the test once for a completed payment; later
	 * calls naming "-1" or no test mean that test.
	 */
	private String getTestData(Request request) throws Exception {
		String testId = request.get("testId");
		if (testId.isEmpty() || testId.equals("-1")) {
			testId = testOfPayment(request.get("email"));
		}
		String test = tests.get(testId);
		UserTest given = userTest(request.get("email"), testId);
		if (test == null || given == null || given.demo) {
			return json("success", 0, "error", "Test not available.").toString();
		}
		return json("success", 1, "data", test).toString();
	}

	/**
	 * Gives the e-mail, for a payment the server completed that has no test yet, a stored test it
	 * does not have; returns its id, or null without such a payment or test.
	 */
	private String testOfPayment(String email) {
		for (Transaction transaction : transactions) {
			boolean spent = false;
			for (UserTest test : userTests) {
				spent |= test.email.equalsIgnoreCase(email) && Objects.equals(test.paymentId, transaction.paymentId);
			}
			if (spent || !transaction.email.equalsIgnoreCase(email) || !"success".equals(transaction.status)) {
				continue;
			}
			for (String testId : tests.keySet()) {
				if (userTest(email, testId) == null) {
					testsOfPayments.put(email.toLowerCase(), testId);
					return giveTest(email, testId, transaction.paymentId).testId;
				}
			}
		}
		return null;
	}

	/** Records a demo test taken by the e-mail: {"success":true} or {"success":false}. */
	private String addDemoTestId(Request request) throws Exception {
		if (request.get("testId").isEmpty() || !request.get("email").contains("@")) {
			return json("success", false).toString();
		}
		if (userTest(request.get("email"), request.get("testId")) == null) {
			UserTest test = giveTest(request.get("email"), request.get("testId"), "demo_" + request.get("testNumber"));
			test.state = "started";
			test.demo = true;
		}
		return json("success", true).toString();
	}

	/** (email, testId, status) -> {"success":1} for a test given to the e-mail, else 0. */
	private String setTestStatus(Request request) throws Exception {
		UserTest test = userTest(request.get("email"), request.get("testId"));
		if (test == null || request.get("status").isEmpty()) {
			return json("success", 0, "error", "Test not found.").toString();
		}
		test.state = request.get("status");
		return json("success", 1).toString();
	}

	/** (email, testId) -> marks the given test used: {"success":1}, else 0. */
	private String usedTest(Request request) throws Exception {
		UserTest test = userTest(request.get("email"), request.get("testId"));
		if (test == null) {
			return json("success", 0, "error", "Test not found.").toString();
		}
		test.used = true;
		return json("success", 1).toString();
	}

	/** (email, testId) -> mails the result notice: {"success":1}, else 0. */
	private String sendEmailForTestCompletion(Request request) throws Exception {
		UserTest test = userTest(request.get("email"), request.get("testId"));
		if (test == null) {
			return json("success", 0, "error", "Test not found.").toString();
		}
		mails.add("completion " + test.email + " " + test.testId);
		return json("success", 1).toString();
	}

	/** Keeps one answer (replacing an earlier one of the same question): {"success":"true"}. */
	private String saveUserResponse(Request request) throws Exception {
		boolean known = tests.containsKey(request.get("testId"));
		for (UserTest test : userTests) {
			known |= test.testId.equals(request.get("testId"));
		}
		if (!known || request.get("questionId").isEmpty()) {
			return json("success", "false", "error", "Unknown test or question.").toString();
		}
		List<Map<String, String>> list = responses.computeIfAbsent(request.get("testId"), k -> new ArrayList<>());
		list.removeIf(r -> r.get("questionId").equals(request.get("questionId")) && r.get("groupId").equals(request.get("groupId"))
				&& r.get("setId").equals(request.get("setId")));
		Map<String, String> response = new HashMap<>(request.params);
		for (String key : new String[] {"groupId", "setId", "questionId"}) {
			response.put(key, request.get(key));
		}
		list.add(response);
		return json("success", "true").toString();
	}

	/** Multipart: keeps each file at uploads/<file name>: {"success":"true","paths":[..]}, else {"error":..}. */
	private String uploadMediaFile(Request request) throws Exception {
		if (request.files.isEmpty()) {
			return json("error", "No file.").toString();
		}
		JSONArray paths = new JSONArray();
		for (Request.Upload upload : request.files.values()) {
			files.put("uploads/" + upload.fileName, upload.bytes);
			paths.put("uploads/" + upload.fileName);
		}
		return json("success", "true", "paths", paths).toString();
	}

	// ---------------------------------------------------------------- app data, competition

	/** {"success":{<key>:{..}}}: the page details kept under prefKey, or all of them when it is empty. */
	private String getCourseVersionList(Request request) throws Exception {
		JSONObject success = new JSONObject();
		for (Map.Entry<String, JSONObject> entry : pageDetails.entrySet()) {
			if (request.get("prefKey").isEmpty() || request.get("prefKey").equals(entry.getKey())) {
				success.put(entry.getKey(), entry.getValue());
			}
		}
		return json("success", success).toString();
	}

	/** Keeps the push token of the e-mail: {"success":"entry updated"}. */
	private String saveTestUserGCM(Request request) throws Exception {
		if (request.get("gcm_id").isEmpty()) {
			return json("error", "No token.").toString();
		}
		pushTokens.put(request.get("email"), request.get("gcm_id"));
		return json("success", "entry updated").toString();
	}

	private String logCrashReport(Request request) throws Exception {
		if (request.get("message").isEmpty()) {
			return json("error", "No message.").toString();
		}
		crashLogs.add(request.get("message"));
		return json("success", "logged").toString();
	}

	/**
	 * {"status":"saved","studentId":n,"competitionEntryId":m} for a named student with an e-mail, else
	 * {"error":..}. Entry ids are numbered apart from student ids (from 101), so a mix-up shows.
	 */
	private String saveStudentDetails(Request request) throws Exception {
		if (request.get("name").isEmpty() || !request.get("email").contains("@")) {
			return json("error", "Name and email are required.").toString();
		}
		Map<String, String> student = new HashMap<>(request.params);
		student.put("studentId", String.valueOf(students.size() + 1));
		student.put("competitionEntryId", String.valueOf(students.size() + 101));
		students.add(student);
		return json("status", "saved", "studentId", students.size(), "competitionEntryId", students.size() + 100).toString();
	}

	/**
	 * Multipart competition video of a registered student's entry (competitionEntryId as
	 * saveStudentDetails answered): kept at competition/<file name>; the answer holds "true"
	 * ({"success":true}) only when it was taken.
	 */
	private String setCompetitionDataAndUpload(Request request) throws Exception {
		int studentId;
		try {
			studentId = Integer.parseInt(request.get("studentId"));
		} catch (NumberFormatException e) {
			studentId = 0;
		}
		if (studentId < 1 || studentId > students.size()) {
			return json("error", "Unknown student.").toString();
		}
		if (!students.get(studentId - 1).get("competitionEntryId").equals(request.get("competitionEntryId"))) {
			return json("error", "Unknown entry.").toString();
		}
		if (request.files.isEmpty()) {
			return json("error", "No video.").toString();
		}
		Request.Upload video = request.files.values().iterator().next();
		Map<String, String> entry = new HashMap<>(request.params);
		entry.put("path", "competition/" + video.fileName);
		files.put(entry.get("path"), video.bytes);
		competitionEntries.add(entry);
		return json("success", true, "entry", competitionEntries.size()).toString();
	}

	// ---------------------------------------------------------------- Firebase

	/**
	 * {"op":"query","collection","limit","startAfter"} -> {"documents":[{"id","data"}]};
	 * {"op":"set","collection","document","data","merge"} -> {"ok":true}.
	 */
	private JSONObject firestore(JSONObject request) throws Exception {
		LinkedHashMap<String, JSONObject> collection = firestore.computeIfAbsent(request.optString("collection"), k -> new LinkedHashMap<>());
		String op = request.optString("op");
		String id = request.optString("document");
		if ("set".equals(op)) {
			JSONObject data = new JSONObject(request.optJSONObject("data").toString());
			JSONObject old = collection.get(id);
			if (request.optBoolean("merge") && old != null) {
				for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
					String key = keys.next();
					// Each given top-level field replaces the stored one whole, so a nested map is
					// not merged field by field into the stored map as Firestore's merge would
					// merge it.
					old.put(key, data.get(key));
				}
			} else {
				collection.put(id, data);
			}
			return json("ok", true);
		}
		// Documents come in the order they were first written, not in Firestore's default
		// ascending document-ID order; a startAfter id not in the collection gives indexOf -1,
		// plus 1 = 0, so the page starts at the first document instead of after that id's place in
		// the order.
		List<String> ids = new ArrayList<>(collection.keySet());
		int from = ids.indexOf(request.optString("startAfter")) + 1;
		int limit = request.optInt("limit", Integer.MAX_VALUE);
		JSONArray documents = new JSONArray();
		for (int i = from; i < ids.size() && documents.length() < limit; i++) {
			documents.put(json("id", ids.get(i), "data", collection.get(ids.get(i))));
		}
		return json("documents", documents);
	}

	/** {"success":{"params":{..},"questions":[..]}} for the product's demo or real test, else {"error":..}. */
	private Object getHESTest(JSONObject data) throws Exception {
		JSONObject test = hesTests.get(data.optString("productId") + ":" + data.optBoolean("isDemoQuestion"));
		return test == null ? json("error", "No test for this product.") : json("success", test);
	}

	/** {"success":[{"input":name,"signedUrl":url}]} for each named file it holds in bucketName. */
	private Object getSignedUrlForFile(JSONObject data) throws Exception {
		JSONArray names = data.optJSONArray("filePath");
		JSONArray urls = new JSONArray();
		long expires = System.currentTimeMillis() / 1000 + data.optLong("timeInSeconds", 900);
		for (int i = 0; names != null && i < names.length(); i++) {
			String path = data.optString("bucketName") + "/" + names.getString(i);
			if (files.containsKey(path)) {
				urls.put(json("input", names.getString(i), "signedUrl", fileUrl(path) + "?expires=" + expires));
			}
		}
		return json("success", urls);
	}

	private Object saveHESTestResponse(JSONObject data) throws Exception {
		if (data.optString("questionId").isEmpty()) {
			throw new CallableError("No questionId.");
		}
		hesResponses.add(data);
		return json("success", true);
	}

	/** Keeps the video test's status; the result is a string, as the app casts it. */
	private Object setHESTestStatus(JSONObject data) throws Exception {
		if (data.optString("testId").isEmpty() || data.optString("status").isEmpty()) {
			throw new CallableError("testId and status are required.");
		}
		hesStatuses.put(data.optString("email") + "/" + data.optString("testId"), data.optString("status"));
		return "Test status set to " + data.optString("status");
	}

	private int quantity(JSONObject data) {
		return products.getOrDefault(data.optString("email").toLowerCase() + "/" + data.optString("productId"), 0);
	}

	/** {"success":{"isActive":bool,"availableQuantity":n}}. */
	private Object getPaymentStatus(JSONObject data) throws Exception {
		int quantity = quantity(data);
		return json("success", json("isActive", quantity > 0, "availableQuantity", quantity));
	}

	/** Adds the coupon's quantity of productId: {"success":{"isActive":true,"availableQuantity":n}} or {"error":..}. */
	private Object applyCouponCode(JSONObject data) throws Exception {
		Coupon coupon = coupons.get(data.optString("couponCode"));
		String email = data.optString("email").toLowerCase();
		if (coupon == null || coupon.quantity <= 0 || !data.optString("productId").equals(coupon.productId) || !email.contains("@")) {
			return json("error", "Invalid coupon code");
		}
		if (coupon.usesLeft <= 0 || coupon.usedBy.contains(email)) {
			return json("error", "Coupon code already used");
		}
		coupon.usesLeft--;
		coupon.usedBy.add(email);
		int quantity = quantity(data) + coupon.quantity;
		products.put(email + "/" + data.optString("productId"), quantity);
		return json("success", json("isActive", true, "availableQuantity", quantity));
	}

	/** Takes consumeQuantity of productId: {"success":{"availableQuantity":n}}; fails when too few. */
	private Object consumeProduct(JSONObject data) throws Exception {
		int quantity = quantity(data);
		int consume = data.optInt("consumeQuantity", 1);
		if (consume < 1 || quantity < consume) {
			throw new CallableError("No active purchase of " + data.optString("productId") + ".");
		}
		products.put(data.optString("email").toLowerCase() + "/" + data.optString("productId"), quantity - consume);
		return json("success", json("availableQuantity", quantity - consume));
	}

	// ---------------------------------------------------------------- for tests: put data in

	/** An account that signed up with this password (verified or not). */
	public synchronized Account addAccount(String email, String password, boolean verified) throws Exception {
		Account account = createAccount(email, password, email.split("@")[0]);
		account.verified = verified;
		return account;
	}

	/** A certified test's JSON (what getTestData hands out), by testId. */
	public synchronized void addTest(String testId, String json) {
		tests.put(testId, json);
	}

	/** Gives testId to the e-mail as if paid with paymentId. */
	public synchronized UserTest giveTestTo(String email, String testId, String paymentId) {
		return giveTest(email, testId, paymentId);
	}

	/** A new coupon (one use); set its fields for what it unlocks. */
	public synchronized Coupon addCoupon(String code) {
		Coupon coupon = new Coupon(code);
		coupons.put(code, coupon);
		return coupon;
	}

	/** Marks an initiated transaction paid; false when there is none with this id. */
	public synchronized boolean completePayment(String transactionId, String paymentId) {
		for (Transaction transaction : transactions) {
			if (transaction.id.equals(transactionId)) {
				transaction.status = "success";
				transaction.paymentId = paymentId;
				transaction.active = true;
				return true;
			}
		}
		return false;
	}

	/** A paid, active purchase of the e-mail; returns its transaction id. */
	public synchronized String addPayment(String email, String amount, String product, String paymentId) {
		Transaction transaction = newTransaction(email, amount, product, "INR", "RazorPay");
		completePayment(transaction.id, paymentId);
		return transaction.id;
	}

	/** Adds quantity units of productId (video test) bought by the e-mail. */
	public synchronized void addPaidProduct(String email, String productId, int quantity) {
		products.merge(email.toLowerCase() + "/" + productId, quantity, Integer::sum);
	}

	/**
	 * A file served at fileUrl(path) (and at /<path>): e.g. a listening mp3 or the speaking zip
	 * "Test-App/test_mp3/<AudioPath>"; a video test's file goes at "<bucketName>/<docId>.mp4".
	 */
	public synchronized void putFile(String path, byte[] bytes) {
		files.put(path, bytes);
	}

	/** Page details handed out by getCourseVersionList under key (e.g. HE_COMPETITION_PAGE_DETAILS). */
	public synchronized void putPageDetails(String key, String json) throws Exception {
		pageDetails.put(key, new JSONObject(json));
	}

	public synchronized void putDocument(String collection, String id, String json) throws Exception {
		firestore.computeIfAbsent(collection, k -> new LinkedHashMap<>()).put(id, new JSONObject(json));
	}

	/** The video test of productId: params (with totalQuestions, instructions) and questions (each with docId). */
	public synchronized void addHESTest(String productId, boolean demo, String paramsJson, String questionsJson) throws Exception {
		hesTests.put(productId + ":" + demo, json("params", new JSONObject(paramsJson), "questions", new JSONArray(questionsJson)));
	}

	// ---------------------------------------------------------------- for tests: read back

	public synchronized Account account(String email) {
		return accounts.get(email.toLowerCase());
	}

	/** The code last mailed to the e-mail (sign-up verification or password reset), or null. */
	public synchronized String verificationCode(String email) {
		Account account = accounts.get(email.toLowerCase());
		return account == null ? null : account.verificationCode;
	}

	public synchronized String helloCode(String email) {
		return helloCodeOf(email);
	}

	public synchronized Map<String, String> userDetails(String email) {
		return userDetails.get(email.toLowerCase());
	}

	public synchronized UserTest userTestOf(String email, String testId) {
		return userTest(email, testId);
	}

	/** The answers saved for testId (each with every parameter sent). */
	public synchronized List<Map<String, String>> responses(String testId) {
		return new ArrayList<>(responses.getOrDefault(testId, new ArrayList<>()));
	}

	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	public synchronized List<Transaction> transactions() {
		return new ArrayList<>(transactions);
	}

	public synchronized List<Map<String, String>> students() {
		return new ArrayList<>(students);
	}

	public synchronized List<Map<String, String>> competitionEntries() {
		return new ArrayList<>(competitionEntries);
	}

	public synchronized String pushToken(String email) {
		return pushTokens.get(email);
	}

	public synchronized List<String> crashLogs() {
		return new ArrayList<>(crashLogs);
	}

	/** Mails sent, as "verification <email>", "password <email>", "coupon <email> <code>", "completion <email> <testId>". */
	public synchronized List<String> mails() {
		return new ArrayList<>(mails);
	}

	public synchronized JSONObject document(String collection, String id) {
		return firestore.getOrDefault(collection, new LinkedHashMap<>()).get(id);
	}

	public synchronized List<JSONObject> hesResponses() {
		return new ArrayList<>(hesResponses);
	}

	public synchronized String hesStatus(String email, String testId) {
		return hesStatuses.get(email + "/" + testId);
	}

	public synchronized int availableQuantity(String email, String productId) {
		return products.getOrDefault(email.toLowerCase() + "/" + productId, 0);
	}
}
