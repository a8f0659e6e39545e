/*
 * Admin-only action that, outside production mode, wipes the system and refills it with demo data
 * on a background thread. get() prepares the confirmation form and reports whether an earlier run
 * is still going; post() starts a DemoSetupRunner on a single-thread executor and stores its
 * Future in internalReset under the class lock. It then deactivates the calling admin and
 * redirects to logout. The runner's doIt() works through fixed steps in order: reset, system
 * config, application, user actions, users, family, consents, actions, logins, registration
 * counts, reindex and audit logs. Later steps read runner fields that earlier steps fill in.
 */
package io.melrozo.app.action.admin.system;

import com.google.inject.Inject;
import com.zalvono.servlet.ServletTools;

import io.melrozo.api.domain.ApplicationMapper;
import io.melrozo.api.domain.LoginMapper;
import io.melrozo.api.domain.RegistrationCountMapper;
import io.melrozo.api.domain.RuntimeMode;
import io.melrozo.api.domain.UserMapper;
import io.melrozo.api.service.application.ApplicationService;
import io.melrozo.api.service.authentication.LoginAggregator;
import io.melrozo.api.service.authentication.LoginQueue;
import io.melrozo.api.service.comment.UserCommentService;
import io.melrozo.api.service.consent.ConsentService;
import io.melrozo.api.service.family.FamilyService;
import io.melrozo.api.service.system.AuditService;
import io.melrozo.api.service.system.ResetService;
import io.melrozo.api.service.system.SetupService;
import io.melrozo.api.service.user.UserService;
import io.melrozo.api.service.useraction.ActionService;
import io.melrozo.api.service.useraction.UserActionReasonService;
import io.melrozo.api.service.useraction.UserActionService;
import io.melrozo.api.time.TimeUtils;
import io.melrozo.app.UserTestTools;
import io.melrozo.app.service.FrontEndSupport;
import io.melrozo.domain.Application;
import io.melrozo.domain.ApplicationRole;
import io.melrozo.domain.AuditLog;
import io.melrozo.domain.CleanSpeakConfiguration;
import io.melrozo.domain.Consent;
import io.melrozo.domain.ConsentStatus;
import io.melrozo.domain.ContentStatus;
import io.melrozo.domain.FamilyMember;
import io.melrozo.domain.IntervalCount;
import io.melrozo.domain.LocalizedStrings;
import io.melrozo.domain.RawLogin;
import io.melrozo.domain.TwoFactorDelivery;
import io.melrozo.domain.User;
import io.melrozo.domain.UserAction;
import io.melrozo.domain.UserActionOption;
import io.melrozo.domain.UserActionReason;
import io.melrozo.domain.UserComment;
import io.melrozo.domain.UserConsent;
import io.melrozo.domain.UserRegistration;
import io.melrozo.domain.api.user.ActionRequest;
import io.melrozo.domain.oauth2.OAuth2Configuration;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.validation.ValidationMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resets the system and fills it with demo data (application, users, actions, logins and audit logs).
 */
@Action(requiresAuthentication = true,
    constraints = "admin"
)
@Redirect.List(
    {
        // Success goes to logout because post() has just deactivated the admin who submitted the
        // form.
        @Redirect(code = "success",
            uri = "/logout"
        ),
        @Redirect(code = "busy",
            uri = "/admin/system/demo-setup"
        )
    }
)
public class DemoSetupAction extends BaseResetAction {

  // Generated once per class load, so every demo run in the same process creates the application
  // with this same id.
  private static final UUID AppWeCreateId = UUID.randomUUID();

  // CITIES and STATES both have seven entries and are indexed with the same user index, so each
  // city stays paired with its state, for example index 9 gives Chicago and IL.
  private static final String[] CITIES = new String[]{"Denver", "Chicago", "New York", "Boston", "Los Angeles", "San Francisco", "Seattle"};

  // COLORS has six entries and LTVS five, so the combinations cycle at different rates. Index 7
  // gives Green (7 % 6 = 1) and a lifetime value of 10 (7 % 5 = 2).
  private static final String[] COLORS = new String[]{"Blue", "Green", "Red", "Yellow", "Purple", "Pink"};

  private static final int[] LTVS = new int[]{125, 45, 10, 375, 3075};

  private static final String[] STATES = new String[]{"CO", "IL", "NY", "MA", "CA", "CA", "WA"};

  private static final Logger logger = LoggerFactory.getLogger(DemoSetupAction.class);

  private final ActionService actionService;

  private final AuditService auditService;

  private final ConsentService consentService;

  private final FamilyService familyService;

  private final LoginAggregator loginAggregator;

  private final LoginQueue loginQueue;

  private final RegistrationCountMapper registrationCountMapper;

  private final UserActionReasonService userActionReasonService;

  private final UserActionService userActionService;

  private final UserCommentService userCommentService;

  // Read by the runner when it creates the application; get() presets it to the form's default.
  public String applicationName;

  // Total users to create, special users included; the value is copied into the runner when post()
  // submits it.
  public int numberOfUsers = 2048;

  // Set only by get(), and only when a previous run's Future exists and is not done, so the form
  // can show that setup is busy.
  public boolean running;

  @Inject
  public DemoSetupAction(FrontEndSupport frontEndSupport, ActionService actionService, ApplicationMapper applicationMapper,
                         ApplicationService applicationService, AuditService auditService, ConsentService consentService,
                         LoginAggregator loginAggregator, LoginMapper loginMapper, LoginQueue loginQueue,
                         RegistrationCountMapper registrationCountMapper, ResetService resetService, ServletContext servletContext,
                         UserActionReasonService userActionReasonService, UserActionService userActionService,
                         UserCommentService userCommentService, UserMapper userMapper, UserService userService, FamilyService familyService,
                         SetupService setupService) {
    // registrationCountMapper goes to the base class and is also kept locally for the runner's
    // count rebuild.
    super(frontEndSupport, applicationMapper, applicationService, loginMapper, servletContext, setupService, registrationCountMapper, resetService,
        userMapper, userService);
    this.actionService = actionService;
    this.auditService = auditService;
    this.consentService = consentService;
    this.loginAggregator = loginAggregator;
    this.loginQueue = loginQueue;
    this.registrationCountMapper = registrationCountMapper;
    this.userActionReasonService = userActionReasonService;
    this.userActionService = userActionService;
    this.userCommentService = userCommentService;
    this.familyService = familyService;
  }

  // Refuses to show the form in production mode; otherwise it checks for an unfinished run and
  // sets the default application name.
  public String get() {
    if (frontEndSupport.configuration.runtimeMode() == RuntimeMode.Production) {
      return "exit";
    }

    // Locks on the class object, the same lock post() holds while it replaces internalReset, so
    // the check sees a consistent Future.
    synchronized (DemoSetupAction.class) {
      if (internalReset != null && !internalReset.isDone()) {
        running = true;
      }
    }

    applicationName = "Cool Game";
    return "input";
  }

  // The check and the submit happen under one lock, so two concurrent posts cannot both start a
  // run; the second one gets "busy".
  public String post() throws Exception {
    if (frontEndSupport.configuration.runtimeMode() == RuntimeMode.Production) {
      return "exit";
    }

    synchronized (DemoSetupAction.class) {
      if (internalReset != null && !internalReset.isDone()) {
        return "busy";
      }

      ExecutorService service = Executors.newSingleThreadExecutor();
      // The base URL is built here from the live request and handed to the runner, whose thread
      // has no request of its own.
      internalReset = service.submit(new DemoSetupRunner(service, ServletTools.makeURL(frontEndSupport.request, "/"), numberOfUsers));

      // Give the background setup a moment to start.
      Thread.sleep(500L);

      // Runs after the background work has been queued; the success redirect then logs the
      // now-deactivated admin out.
      userService.deactivate(codeCurrentUser.tenantId, codeCurrentUser.id);
      return "success";
    }
  }

  @ValidationMethod
  public void validate() {
    // Delegates to the base class's confirmation check before post() runs.
    validateConfirmation();
  }

  // Non-static inner class, so it reads the enclosing action's fields and services
  // (applicationName, frontEndSupport, userService, servletContext) on the executor thread.
  public class DemoSetupRunner implements Runnable {

    private final String baseURL;

    /**
     * 365 days in milliseconds, 31,536,000,000, used as the maximum backdating span for logins and
     * registrations.
     */
    private final long millisecondsInYear = TimeUnit.MILLISECONDS.convert(365, TimeUnit.DAYS);

    private final int numberOfUsers;

    private final ExecutorService service;

    /**
     * Captured when post() constructs the runner, and used as the fixed "now" from which all
     * generated timestamps are backdated.
     */
    private final long start = ZonedDateTime.now(ZoneOffset.UTC).toInstant().toEpochMilli();

    /**
     * Set by createNewApp() and used by every later step that needs the application id.
     */
    private Application appWeCreate;

    /**
     * The first special user; it receives the warn and suspend actions and the comment.
     */
    private User hanSoloUser;

    /**
     * Filled by makeUsers(). makeFamily() and addConsents() rely on its order, using indexes 1 to
     * 4, so it must hold at least five users.
     */
    private List<User> specialUsers;

    /**
     * Assigned in createUserActions() and needed by performActionsAndCommentsOnUsers(), so that
     * order must hold.
     */
    private UserAction suspendAction;

    private List<User> usersWeCreate;

    /**
     * Ids of every created user, special users included. createLogins() and
     * addRegistrationCounts() iterate it.
     */
    private List<UUID> usersWeCreateIds;

    private UserAction warnAction;

    public DemoSetupRunner(ExecutorService service, String baseURL, int numberOfUsers) {
      this.service = service;
      this.baseURL = baseURL;
      this.numberOfUsers = numberOfUsers;
    }

    /**
     * Steps must stay in this order: users need the application, family and consents need the
     * special users, actions need the stored UserAction objects, and logins and counts need the
     * collected user ids.
     */
    public void doIt() throws Exception {
      resetSystem();

      UUID defaultTenantId = frontEndSupport.tenantService.retrieveDefaultTenantId();

      logger.info("Setup the system config (i.e. email templates)");
      // Sets the report timezone to America/Denver and turns off both email-verification flags in
      // the stored system configuration.
      frontEndSupport.systemConfigurationService.update(frontEndSupport.systemConfigurationService.retrieve()
                                                                                                  .with(sc -> sc.reportTimezone = ZoneId.of(
                                                                                                      "America/Denver"))
                                                                                                  .with(sc -> sc.emailConfiguration.verifyEmail = false)
                                                                                                  .with(sc -> sc.emailConfiguration.verifyEmailWhenChanged = false));

      logger.info("Create application");
      createNewApp(defaultTenantId, applicationName);

      logger.info("Create User Actions");
      createUserActions();

      logger.info("Create User Action Reasons");
      // Two moderation reasons, each with a random id.
      userActionReasonService.create(new UserActionReason(UUID.randomUUID(), "Repeated offenses", null, "repeat"));
      userActionReasonService.create(new UserActionReason(UUID.randomUUID(), "Offending other users", null, "offending"));

      logger.info("Make users");
      makeUsers();

      logger.info("Make family");
      makeFamily();

      logger.info("Add consents");
      addConsents();

      logger.info("Action the special users");
      performActionsAndCommentsOnUsers(defaultTenantId);

      logger.info("create login data");
      createLogins();

      logger.info("Create the registration data");
      addRegistrationCounts();

      logger.info("Reindex the search engine, block until complete.");
      // get() blocks on the reindex Future so the search index covers all created users before the
      // run reports done.
      userService.reindexUsers(frontEndSupport.configuration.reindexBatchSize(), frontEndSupport.configuration.reindexThreadCount()).get();

      // Create some audit logs.
      int logs = 100;
      logger.info("Create audit logs");
      // Writes 100 audit entries, each with an old and a new User value that differ only in email.
      for (int i = 0; i < logs; i++) {
        auditService.create(new AuditLog("admin@melrozo.io", "Audit log [" + i + "] of [" + logs + "]")
            .with(av -> av.oldValue = new User().with(u -> u.email = "foo@example.com"))
            .with(av -> av.newValue = new User().with(u -> u.email = "bar@example.com")));
      }

      logger.info("DONE with demo setup");
    }

    @Override
    public void run() {
      // Exceptions are logged rather than rethrown so the executor is still shut down afterwards.
      try {
        doIt();
      } catch (Exception e) {
        logger.error("COULD NOT CREATE DEMO SETUP", e);
      }

      // Shutting down lets the single worker thread exit once this task finishes; the stored
      // Future then reports done and new runs are accepted again.
      service.shutdown();
    }

    /**
     * Finds the consent named "COPPA VPC" and records that special user 1 (the mother in
     * makeFamily) gave it for special user 2 (the son).
     */
    private void addConsents() {
      Consent consent = consentService.retrieveAllConsents().stream()
                                      .filter(c -> c.name.equals("COPPA VPC"))
                                      .findFirst().orElse(null);
      assert consent != null;
      User mom = specialUsers.get(1);

      User son = specialUsers.get(2);
      consentService.createUserConsent(
          new UserConsent()
              .with(c -> c.status = ConsentStatus.Active)
              .with(c -> c.consentId = consent.id)
              .with(c -> c.userId = son.id)
              .with(c -> c.giverUserId = mom.id));

    }

    /**
     * Deletes existing application and global counts, then adds one hourly bucket per created user
     * at a backdated time.
     */
    private void addRegistrationCounts() {
      registrationCountMapper.deleteCountsForApplication(appWeCreate.id);
      registrationCountMapper.deleteCountsForGlobal();

      Random random = new Random();
      usersWeCreateIds.forEach(u -> {
        IntervalCount appCount = new IntervalCount(appWeCreate.id, 1, 0, 0);
        // Squaring a uniform value in [0, 1) skews times toward the present. A draw of 0.5
        // backdates by a quarter year, about 91 days, and 0.9 by 0.81 years.
        long instant = start - (long) (millisecondsInYear * Math.pow(random.nextDouble(), 2));
        appCount.period = TimeUtils.toHour(ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC));
        // The same IntervalCount object is reused: applicationId is nulled for the global upsert,
        // then set back for the application upsert, so these two writes must stay in this order.
        appCount.applicationId = null;
        registrationCountMapper.bulkUpsertGlobal(Collections.singletonList(appCount));

        appCount.applicationId = appWeCreate.id;
        registrationCountMapper.bulkUpsertApplication(Collections.singletonList(appCount));
      });
    }

    /**
     * Queues 25 backdated raw logins per user, about 51,200 for the default 2048 users, then
     * clears the login metrics and runs the aggregator.
     */
    private void createLogins() {
      // Add logins of users in the past year
      Random random = new Random();
      for (UUID userId : usersWeCreateIds) {
        // 25 per user
        for (int j = 0; j < 25; j++) {
          // Uses the same squared-random backdating as the registration counts, so logins cluster
          // in recent months.
          long instant = start - (long) (millisecondsInYear * Math.pow(random.nextDouble(), 2));
          RawLogin daLogin = new RawLogin();
          daLogin.applicationId = appWeCreate.id;
          daLogin.ipAddress = "127.0.0.1";
          daLogin.instant = ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC);
          daLogin.userId = userId;
          loginQueue.add(daLogin);
        }
      }

      // clear out the current login counts
      clearLoginMetrics();

      logger.info("run the login aggregator");
      // Runs after the queue is filled and the old metrics are cleared, so the aggregates are
      // rebuilt from the demo logins.
      loginAggregator.run();
    }

    /**
     * The parameter shadows the outer applicationName field. It builds the application with the
     * shared static id and four roles, then creates it in the given tenant.
     */
    private void createNewApp(UUID tenantId, String applicationName) {
      appWeCreate = new Application(AppWeCreateId, applicationName, true, new CleanSpeakConfiguration(), new OAuth2Configuration());
      // makeUsers() grants every generated user the role named "USER", so that name must match
      // this role.
      appWeCreate.roles.add(new ApplicationRole(UUID.randomUUID(), null, "USER", true, false, "Standard user, no special privileges"));
      appWeCreate.roles.add(new ApplicationRole(UUID.randomUUID(), null, "USER_MODERATOR", false, false, "Standard user, with moderation privileges"));
      appWeCreate.roles.add(new ApplicationRole(UUID.randomUUID(), null, "MODERATOR", false, false, "Moderator"));
      appWeCreate.roles.add(new ApplicationRole(UUID.randomUUID(), null, "ADMIN", false, false, "Administrator"));

      applicationService.create(tenantId, appWeCreate, Collections.emptyList());
    }

    /**
     * Creates four user actions with French translations. Warn and Suspend are kept through
     * assignment inside the call arguments for later use; Warn and Reward carry selectable
     * options.
     */
    private void createUserActions() {
      userActionService.create(warnAction = new UserAction(UUID.randomUUID(), "Warn", true,
              new LocalizedStrings(Locale.FRENCH, "Prévenir"), false, false, false, true,
              false, true, null, null, null,
              null, new UserActionOption("Abuse", new LocalizedStrings(Locale.FRENCH, "Abus")), new UserActionOption("Vulgarity", new LocalizedStrings(Locale.FRENCH, "Vulgarité"))
          )
      );
      userActionService.create(new UserAction(UUID.randomUUID(), "Mute", true,
              new LocalizedStrings(Locale.FRENCH, "Muet"), false, true, true, true,
              false, true, null, null, null,
              null
          )
      );
      userActionService.create(suspendAction = new UserAction(UUID.randomUUID(), "Suspend", true
          , new LocalizedStrings(Locale.FRENCH, "Suspendre")
          , true, true, true, true,
          false, true, null, null, null,
          null
          )
      );
      userActionService.create(new UserAction(UUID.randomUUID(), "Reward", true,
              new LocalizedStrings(Locale.FRENCH, "Récompense"), false, false, false, true,
              false, true, null, null, null,
              null, new UserActionOption("Helpful", new LocalizedStrings(Locale.FRENCH, "Utile"))
              , new UserActionOption("Skill", new LocalizedStrings(Locale.FRENCH, "Compétence"))
          )
      );
    }

    /**
     * Puts special users 1 to 4 into one new family under a shared random id: mother and father as
     * adult owners, son as teen, daughter as child.
     */
    private void makeFamily() {
      User mom = specialUsers.get(1);
      User son = specialUsers.get(2);
      User daughter = specialUsers.get(3);
      User father = specialUsers.get(4);

      UUID familyId = UUID.randomUUID();
      familyService.upsertMember(familyId, new FamilyService.FamilyMemberRequest(
          new FamilyMember()
              .with(f -> f.owner = true)
              .with(f -> f.role = FamilyMember.FamilyRole.Adult)
              .with(f -> f.userId = mom.id)
          , mom));
      familyService.upsertMember(familyId, new FamilyService.FamilyMemberRequest(
          new FamilyMember()
              .with(f -> f.owner = false)
              .with(f -> f.role = FamilyMember.FamilyRole.Teen)
              .with(f -> f.userId = son.id)
          , son));
      familyService.upsertMember(familyId, new FamilyService.FamilyMemberRequest(
          new FamilyMember()
              .with(f -> f.owner = false)
              .with(f -> f.role = FamilyMember.FamilyRole.Child)
              .with(f -> f.userId = daughter.id)
          , daughter));
      familyService.upsertMember(familyId, new FamilyService.FamilyMemberRequest(
          new FamilyMember()
              .with(f -> f.owner = true)
              .with(f -> f.role = FamilyMember.FamilyRole.Adult)
              .with(f -> f.userId = father.id)
          , father));
    }

    /**
     * Reads name lists and avatar file names from the web application's real paths. It then
     * creates the special users followed by generated ones, writing them in bulk batches.
     */
    private void makeUsers() throws IOException {
      List<String> firstNames = Files.readAllLines(Paths.get(servletContext.getRealPath("/WEB-INF/classes/demo/male-first-names.txt")));
      List<String> femaleFirstNames = Files.readAllLines(Paths.get(servletContext.getRealPath("/WEB-INF/classes/demo/female-first-names.txt")));
      List<String> lastNames = Files.readAllLines(Paths.get(servletContext.getRealPath("/WEB-INF/classes/demo/last-names.txt")));

      List<Path> avatars;
      try (Stream<Path> files = Files.list(Paths.get(servletContext.getRealPath("/images/demo/")))) {
        // Keeps only each file's last path element and skips any entry named .DS_Store, so avatars
        // hold plain file names.
        avatars = files.map(p -> p.getName(p.getNameCount() - 1))
                       .filter(p -> !p.endsWith(".DS_Store"))
                       .collect(Collectors.toList());
      }

      usersWeCreateIds = new ArrayList<>();
      usersWeCreate = new ArrayList<>();
      // Appends the female names to the male list, so generated names cycle through both lists.
      firstNames.addAll(femaleFirstNames);

      specialUsers = UserTestTools.makeSpecialUsers(appWeCreate, baseURL);
      hanSoloUser = specialUsers.get(0);
      usersWeCreate.addAll(specialUsers);
      // Subtracts the special users so the total created equals numberOfUsers; if the result is
      // zero or negative the loop is skipped.
      int adjustedNumberOfUsers = numberOfUsers - specialUsers.size();

      for (int i = 0; i < adjustedNumberOfUsers; i++) {
        // Appending the index keeps usernames and emails unique even after the name list wraps
        // around. Index 3 uses the fourth first name followed by 3.
        String username = firstNames.get(i % firstNames.size()) + i;
        String email = username.toLowerCase() + "@example.com";
        String avatarImage = "/images/demo/" + avatars.get(i % avatars.size()).toString();
        // Years span 1976 to 1995, months 1 to 12 and days 1 to 28, so every date is valid. Index
        // 25 gives 1981-02-26.
        LocalDate birthDate = LocalDate.of((1976 + (i % 20)), (i % 12) + 1, (i % 28) + 1);
        String name = firstNames.get(i % firstNames.size()) + " " + lastNames.get(i % lastNames.size());

        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // Copies the loop index into a local the lambdas below can capture.
        int index = i;
        // Each user gets a preset id, profile data and one registration to the demo application
        // with the USER role. Every hundredth index (0, 100, 200, ...) is created inactive.
        User user = new User()
            .with(u -> u.id = UUID.randomUUID())
            .with(u -> u.email = email)
            .with(u -> u.username = username)
            .with(u -> u.password = "abc")
            .with(u -> u.salt = "abc")
            .with(u -> u.birthDate = birthDate)
            .with(u -> u.fullName = name)
            .with(u -> u.factor = 1)
            .with(u -> u.insertInstant = ZonedDateTime.now(ZoneOffset.UTC))
            .with(u -> u.passwordLastUpdateInstant = ZonedDateTime.now(ZoneOffset.UTC))
            .with(u -> u.encryptionScheme = "salted-sha256")
            .with(u -> u.active = (index % 100) != 0)
            .with(u -> u.verified = true)
            .with(u -> u.timezone = ZoneId.of("America/Denver"))
            .with(u -> u.usernameStatus = ContentStatus.ACTIVE)
            .with(u -> u.imageUrl = URI.create(avatarImage))
            .with(u -> u.twoFactorDelivery = TwoFactorDelivery.None)
            .with(u -> u.preferredLanguages.addAll(Arrays.asList(Locale.ENGLISH, Locale.FRENCH)))
            .with(u -> u.data.put("favoriteColor", COLORS[index % COLORS.length]))
            .with(u -> u.data.put("city", CITIES[index % CITIES.length]))
            .with(u -> u.data.put("state", STATES[index % STATES.length]))
            .with(u -> u.data.put("lifeTimeValue", LTVS[index % LTVS.length]))
            .with(u -> u.getRegistrations().add(new UserRegistration()
                .with(ur -> ur.id = UUID.randomUUID())
                .with(ur -> ur.applicationId = appWeCreate.id)
                .with(ur -> ur.userId = u.id)
                .with(ur -> ur.username = u.username)
                .with(ur -> ur.usernameStatus = ContentStatus.ACTIVE)
                .with(ur -> ur.insertInstant = now)
                .with(ur -> ur.lastLoginInstant = now)
                .with(ur -> ur.roles.add("USER"))));
        usersWeCreate.add(user);

        // Once more than 2000 users are pending, they are written and their ids recorded. The list
        // is then cleared, so the first batch also carries the special users.
        if (usersWeCreate.size() > 2000) {
          userService.createBulk(usersWeCreate, null, null);
          usersWeCreateIds.addAll(usersWeCreate.stream()
                                               .map(u -> u.id)
                                               .collect(Collectors.toList()));
          usersWeCreate.clear();
        }
      }
      // Records the ids of the leftover users and writes them. Ids were set when each User was
      // built, so recording them before the write is fine.
      usersWeCreateIds.addAll(usersWeCreate.stream()
                                           .map(u -> u.id)
                                           .collect(Collectors.toList()));
      userService.createBulk(usersWeCreate, null, null);
    }

    /**
     * Uses the admin account, looked up by email in the tenant, as the actioner. It warns the
     * first special user, adds a comment, then applies a suspension ending ten weeks from now, all
     * scoped to the demo application.
     */
    private void performActionsAndCommentsOnUsers(UUID tenantId) {
      User adminUser = userService.retrieveByEmail(tenantId, "admin@melrozo.io");

      ActionRequest.ActionData actionData = new ActionRequest.ActionData(warnAction.id, hanSoloUser.id, adminUser.id, "Han was being abusive to other users.", null, false, false, "abuse",
          null, new UUID[]{appWeCreate.id});
      // The resolved action and actionee objects are attached after construction, alongside the
      // ids passed to the constructor.
      actionData.action = warnAction;
      actionData.actionee = hanSoloUser;
      actionService.actionUser(actionData, false);

      userCommentService.createComment(new UserComment("User was being more friendly", ZonedDateTime.now(ZoneOffset.UTC), UUID.randomUUID(), hanSoloUser.id, adminUser.id));

      // Unlike the warning, this request has an expiry instant ten weeks out.
      actionData = new ActionRequest.ActionData(suspendAction.id, hanSoloUser.id, adminUser.id,
          "Han propositioned another user inappropriately.", ZonedDateTime.now(ZoneOffset.UTC).plusWeeks(10), true,
          false, null, null, new UUID[]{appWeCreate.id});
      actionData.action = suspendAction;
      actionData.actionee = hanSoloUser;
      actionService.actionUser(actionData, false);
    }
  }
}
