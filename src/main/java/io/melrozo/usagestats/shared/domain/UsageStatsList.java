/*
 * Defines the fixed catalogue of usage statistics as an enum whose constants each carry an
 * external string name and an ACTIVE or DEPRECATED status, alongside a version string for the
 * catalogue. When the enum class initializes, Java constructs every constant in declaration order,
 * and only then does the static block index them by their string name into a read-only map.
 * Stat.get is the lookup path from a string to a constant, and it falls back to UnknownStat when
 * the string matches no entry, so a miss returns a constant rather than null. The map is filled
 * once during class initialization and never written afterwards, so lookups share no changing
 * state.
 */
package io.melrozo.usagestats.shared.domain;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is where all of the stats are listed in a single file. Enum values can only be added to the end of the enum.
 * If values are no longer needed, just mark them Deprecated.
 */
public class UsageStatsList {
  /**
   * A public static final String initialized with a literal is a compile-time constant, so other
   * classes that read UsageStatsList.version get the value copied into their own class files; they
   * see a new value only after they are recompiled against the changed one.
   */
  public static final String version = "0.15.0";

  /**
   * Values(), ordinal() and the iteration order of the lookup loop all follow declaration order,
   * so inserting a constant anywhere but the end shifts the ordinal of every constant after it;
   * the string passed to each constructor, not the Java identifier, is what Stat.get matches
   * against.
   */
  public enum Stat {
    /**
     * The first declared constant has ordinal 0. The string here is the constant name with a
     * lowercase first letter, so Stat.get("apiKeyExpiringEnabled") finds it while
     * Stat.get("ApiKeyExpiringEnabled") falls through to UnknownStat.
     */
    ApiKeyExpiringEnabled("apiKeyExpiringEnabled", Status.ACTIVE),
    ApiKeyHashedEnabled("apiKeyHashedEnabled", Status.ACTIVE),
    ApplicationActiveNumber("applicationActiveNumber", Status.ACTIVE),
    ApplicationActiveLoggedIntoNumber("applicationActiveLoggedIntoNumber", Status.ACTIVE),
    ApplicationActiveRoleNumber("applicationActiveRoleNumber", Status.ACTIVE),
    ApplicationActsAsSamlv2Idp("applicationActsAsSamlv2Idp", Status.ACTIVE),
    ApplicationAdminMonthlyActiveUsers("applicationAdminMonthlyActiveUsers", Status.ACTIVE),
    ApplicationBasicSelfServiceRegistrationEnabled("applicationBasicSelfServiceRegistrationEnabled", Status.ACTIVE),
    ApplicationAdvancedSelfServiceRegistrationEnabled("applicationAdvancedSelfServiceRegistrationEnabled", Status.ACTIVE),
    ApplicationCustomSelfServiceAccountForm("applicationCustomSelfServiceAccountForm", Status.ACTIVE),
    ApplicationAdvancedSelfServiceRegistrationPreVerified("applicationAdvancedSelfServiceRegistrationPreVerified", Status.ACTIVE),
    ApplicationCustomThemeUsed("applicationCustomThemeUsed", Status.ACTIVE),
    ApplicationEmailUpdateTemplate("applicationEmailUpdateTemplate", Status.ACTIVE),
    ApplicationEmailVerificationTemplate("applicationEmailVerificationTemplate", Status.ACTIVE),
    ApplicationEmailVerifiedTemplate("applicationEmailVerifiedTemplate", Status.ACTIVE),
    ApplicationEnabledIdentityProviders("applicationEnabledIdentityProviders", Status.ACTIVE),
    ApplicationEnabledIdentityProvidersWithLambdas("applicationEnabledIdentityProvidersWithLambdas", Status.ACTIVE),
    ApplicationEnabledTenantIdentityProviders("applicationEnabledTenantIdentityProviders", Status.ACTIVE),
    ApplicationForgotPasswordTemplate("applicationForgotPasswordTemplate", Status.ACTIVE),
    ApplicationLoggedInApplicationsUsingSimpleThemes("applicationLoggedInApplicationsUsingSimpleThemes", Status.ACTIVE),
    ApplicationLoginApiAuthenticationDisabled("applicationLoginApiAuthenticationDisabled", Status.ACTIVE),
    ApplicationLoginApiRefreshTokensEnabled("applicationLoginApiRefreshTokensEnabled", Status.ACTIVE),
    ApplicationLoginIdInUseOnCreateTemplate("applicationLoginIdInUseOnCreateTemplate", Status.ACTIVE),
    ApplicationLoginIdInUseOnUpdateTemplate("applicationLoginIdInUseOnUpdateTemplate", Status.ACTIVE),
    ApplicationLoginNewDevice("applicationLoginNewDevice", Status.ACTIVE),
    ApplicationLoginSuspiciousEmailTemplate("applicationLoginSuspiciousEmailTemplate", Status.ACTIVE),
    ApplicationMagicLinks("applicationMagicLinks", Status.ACTIVE),
    ApplicationMfaLambdasConfigured("applicationMfaLambdasConfigured", Status.ACTIVE),
    ApplicationMfaPolicy("applicationMfaPolicy", Status.ACTIVE),
    ApplicationMfaPolicyChallengeOnHighRisk("applicationMfaPolicyChallengeOnHighRisk", Status.ACTIVE),
    ApplicationMfaPolicyChallengeOnMediumRisk("applicationMfaPolicyChallengeOnMediumRisk", Status.ACTIVE),
    ApplicationMfaPolicyDisabled("applicationMfaPolicyDisabled", Status.ACTIVE),
    ApplicationMfaPolicyEnabled("applicationMfaPolicyEnabled", Status.ACTIVE),
    ApplicationMfaPolicyRequired("applicationMfaPolicyRequired", Status.ACTIVE),
    ApplicationMultiFactorEmailMessageTemplate("applicationMultiFactorEmailMessageTemplate", Status.ACTIVE),
    ApplicationMultiFactorSmsMessageTemplate("applicationMultiFactorSmsMessageTemplate", Status.ACTIVE),
    ApplicationNumber("applicationNumber", Status.ACTIVE),
    ApplicationOtherMonthlyActiveUsers("applicationOtherMonthlyActiveUsers", Status.ACTIVE),
    ApplicationPasswordResetSuccessTemplate("applicationPasswordResetSuccessTemplate", Status.ACTIVE),
    ApplicationPasswordUpdateTemplate("applicationPasswordUpdateTemplate", Status.ACTIVE),
    ApplicationPasswordlessTemplate("applicationPasswordlessTemplate", Status.ACTIVE),
    ApplicationBasicSelfServicePhoneRegistrationEnabled("applicationBasicSelfServicePhoneRegistrationEnabled", Status.ACTIVE),
    ApplicationRefreshTokenGracePeriodEnabled("applicationRefreshTokenGracePeriodEnabled", Status.ACTIVE),
    ApplicationSetPasswordTemplate("applicationSetPasswordTemplate", Status.ACTIVE),
    ApplicationForgotPasswordPhoneTemplate("applicationForgotPasswordPhoneTemplate", Status.ACTIVE),
    ApplicationIdentityUpdatePhoneTemplate("applicationIdentityUpdatePhoneTemplate", Status.ACTIVE),
    ApplicationLoginIdInUseOnCreatePhoneTemplate("applicationLoginIdInUseOnCreatePhoneTemplate", Status.ACTIVE),
    ApplicationLoginIdInUseOnUpdatePhoneTemplate("applicationLoginIdInUseOnUpdatePhoneTemplate", Status.ACTIVE),
    ApplicationLoginNewDevicePhoneTemplate("applicationLoginNewDevicePhoneTemplate", Status.ACTIVE),
    ApplicationLoginSuspiciousPhoneTemplate("applicationLoginSuspiciousPhoneTemplate", Status.ACTIVE),
    ApplicationPasswordlessPhoneTemplate("applicationPasswordlessPhoneTemplate", Status.ACTIVE),
    ApplicationPasswordResetSuccessPhoneTemplate("applicationPasswordResetSuccessPhoneTemplate", Status.ACTIVE),
    ApplicationPasswordUpdatePhoneTemplate("applicationPasswordUpdatePhoneTemplate", Status.ACTIVE),
    ApplicationSetPasswordPhoneTemplate("applicationSetPasswordPhoneTemplate", Status.ACTIVE),
    ApplicationTwoFactorMethodAddPhoneTemplate("applicationTwoFactorMethodAddPhoneTemplate", Status.ACTIVE),
    ApplicationTwoFactorMethodRemovePhoneTemplate("applicationTwoFactorMethodRemovePhoneTemplate", Status.ACTIVE),
    ApplicationVerificationCompletePhoneTemplate("applicationVerificationCompletePhoneTemplate", Status.ACTIVE),
    ApplicationVerificationPhoneTemplate("applicationVerificationPhoneTemplate", Status.ACTIVE),
    ApplicationRequiredScopes("applicationRequiredScopes", Status.ACTIVE),
    ApplicationOptionalScopes("applicationOptionalScopes", Status.ACTIVE),
    ApplicationTenantManagerMonthlyActiveUsers("applicationTenantManagerMonthlyActiveUsers", Status.ACTIVE),
    ApplicationThirdParty("applicationThirdParty", Status.ACTIVE),
    ApplicationTwoFactorMethodAddTemplate("applicationTwoFactorMethodAddTemplate", Status.ACTIVE),
    ApplicationTwoFactorMethodRemoveTemplate("applicationTwoFactorMethodRemoveTemplate", Status.ACTIVE),
    ApplicationVerificationTemplate("applicationVerificationTemplate", Status.ACTIVE),
    ApplicationSelfServiceRegistrationValidationLambda("applicationSelfServiceRegistrationValidationLambda", Status.ACTIVE),
    ApplicationUserinfoPopulateLambda("applicationUserinfoPopulateLambda", Status.ACTIVE),
    ApplicationAccessTokenPopulateLambda("applicationAccessTokenPopulateLambda", Status.ACTIVE),
    ApplicationSamlv2PopulateLambda("applicationSamlv2PopulateLambda", Status.ACTIVE),
    ApplicationIdTokenPopulateLambda("applicationIdTokenPopulateLambda", Status.ACTIVE),
    /**
     * Identifiers such as Atd, Cimd and Scim are used exactly as written in both the constant and
     * its string; the lookup compares strings exactly and does not change case.
     */
    AtdCaptcha("atdCaptcha", Status.ACTIVE),
    AtdIpAcls("atdIpAcls", Status.ACTIVE),
    AtdRateLimiting("atdRateLimiting", Status.ACTIVE),
    CimdClientRegistrationNumber("cimdClientRegistrationNumber", Status.ACTIVE),
    CimdDomainEnabledIdentityProviders("cimdDomainEnabledIdentityProviders", Status.ACTIVE),
    CimdDomainEnabledTenantIdentityProviders("cimdDomainEnabledTenantIdentityProviders", Status.ACTIVE),
    CimdDomainNumber("cimdDomainNumber", Status.ACTIVE),
    CimdDomainOptionalScopes("cimdDomainOptionalScopes", Status.ACTIVE),
    CimdDomainRegistrationLambda("cimdDomainRegistrationLambda", Status.ACTIVE),
    CimdDomainRequiredScopes("cimdDomainRequiredScopes", Status.ACTIVE),
    ScimEnabled("scimEnabled", Status.ACTIVE),
    EntitiesEntityGrants("entitiesEntityGrants", Status.ACTIVE),
    EntitiesPermissions("entitiesPermissions", Status.ACTIVE),
    EntitiesTypeNumber("entitiesTypeNumber", Status.ACTIVE),
    GroupApplicationRoles("groupApplicationRoles", Status.ACTIVE),
    /**
     * The Instance entries sit in one run, but the lookup map does not depend on grouping, so
     * moving or regrouping these lines only affects ordinals, not the result of Stat.get.
     */
    InstanceCompanyPlan("instanceCompanyPlan", Status.ACTIVE),
    InstanceDailyActiveUsers("instanceDailyActiveUsers", Status.ACTIVE),
    InstanceDatabaseConnectionTimeout("instanceDatabaseConnectionTimeout", Status.ACTIVE),
    InstanceDatabaseIdleTimeout("instanceDatabaseIdleTimeout", Status.ACTIVE),
    InstanceDatabaseMaxLifetime("instanceDatabaseMaxLifetime", Status.ACTIVE),
    InstanceDatabaseMaximumPoolSize("instanceDatabaseMaximumPoolSize", Status.ACTIVE),
    InstanceDatabaseMinimumIdle("instanceDatabaseMinimumIdle", Status.ACTIVE),
    InstanceDatabaseMysqlEnforceUtf8mb4("instanceDatabaseMysqlEnforceUtf8mb4", Status.ACTIVE),
    InstanceDatabaseVersion("instanceDatabaseVersion", Status.ACTIVE),
    InstanceElasticsearchVersion("instanceElasticsearchVersion", Status.ACTIVE),
    InstanceFirstTimeSetupProgress("instanceFirstTimeSetupProgress", Status.ACTIVE),
    InstanceMelrozoAppHttpReadTimeout("instanceMelrozoAppHttpReadTimeout", Status.ACTIVE),
    InstanceMelrozoAppLocalMetricsEnabled("instanceMelrozoAppLocalMetricsEnabled", Status.ACTIVE),
    InstanceMelrozoAppMemory("instanceMelrozoAppMemory", Status.ACTIVE),
    InstanceMelrozoAppReindexBatchSize("instanceMelrozoAppReindexBatchSize", Status.ACTIVE),
    InstanceMelrozoAppReindexThreadCount("instanceMelrozoAppReindexThreadCount", Status.ACTIVE),
    InstanceMelrozoAppSearchDefaultRefreshInterval("instanceMelrozoAppSearchDefaultRefreshInterval", Status.ACTIVE),
    InstanceMelrozoSearchHostsCount("instanceMelrozoSearchHostsCount", Status.ACTIVE),
    InstanceJavaVersion("instanceJavaVersion", Status.ACTIVE),
    InstallationType("installationType", Status.ACTIVE),
    InstanceLicenseType("instanceLicenseType", Status.ACTIVE),
    InstanceNodes("instanceNodes", Status.ACTIVE),
    InstanceProxyEnabled("instanceProxyEnabled", Status.ACTIVE),
    InstanceSearchType("instanceSearchType", Status.ACTIVE),
    /**
     * Tenant entries appear in more than one block (here and again further down) because position
     * in the list carries ordinal meaning, not topic; a new tenant stat would still go after the
     * last constant rather than into this block.
     */
    TenantBreachedPasswordDetection("tenantBreachedPasswordDetection", Status.ACTIVE),
    TenantCimdEnabled("tenantCimdEnabled", Status.ACTIVE),
    TenantConfirmChildTemplate("tenantConfirmChildTemplate", Status.ACTIVE),
    TenantCustomAdminUserForm("tenantCustomAdminUserForm", Status.ACTIVE),
    TenantCustomConnectors("tenantCustomConnectors", Status.ACTIVE),
    TenantCustomThemeUsed("tenantCustomThemeUsed", Status.ACTIVE),
    TenantEmailMfaEnabled("tenantEmailMfaEnabled", Status.ACTIVE),
    TenantEmailUpdateTemplate("tenantEmailUpdateTemplate", Status.ACTIVE),
    TenantEmailVerifiedTemplate("tenantEmailVerifiedTemplate", Status.ACTIVE),
    TenantFamilyEnabledTemplate("tenantFamilyEnabledTemplate", Status.ACTIVE),
    TenantFamilyRequestTemplate("tenantFamilyRequestTemplate", Status.ACTIVE),
    TenantForgotPasswordTemplate("tenantForgotPasswordTemplate", Status.ACTIVE),
    TenantLoggedInApplicationsUsingSimpleThemesFromTenant("tenantLoggedInApplicationsUsingSimpleThemesFromTenant", Status.ACTIVE),
    TenantLoginIdInUseOnCreateTemplate("tenantLoginIdInUseOnCreateTemplate", Status.ACTIVE),
    TenantLoginIdInUseOnUpdateTemplate("tenantLoginIdInUseOnUpdateTemplate", Status.ACTIVE),
    TenantLoginNewDeviceTemplate("tenantLoginNewDeviceTemplate", Status.ACTIVE),
    TenantLoginSuspiciousEmailTemplate("tenantLoginSuspiciousEmailTemplate", Status.ACTIVE),
    TenantMfaLambdasConfigured("tenantMfaLambdasConfigured", Status.ACTIVE),
    TenantMfaPolicyChallengeOnHighRisk("tenantMfaPolicyChallengeOnHighRisk", Status.ACTIVE),
    TenantMfaPolicyChallengeOnMediumRisk("tenantMfaPolicyChallengeOnMediumRisk", Status.ACTIVE),
    TenantMfaPolicyDisabled("tenantMfaPolicyDisabled", Status.ACTIVE),
    TenantMfaPolicyEnabled("tenantMfaPolicyEnabled", Status.ACTIVE),
    TenantMfaPolicyRequired("tenantMfaPolicyRequired", Status.ACTIVE),
    TenantMultiFactorEmailMessageTemplate("tenantMultiFactorEmailMessageTemplate", Status.ACTIVE),
    TenantForgotPasswordPhoneTemplate("tenantForgotPasswordPhoneTemplate", Status.ACTIVE),
    TenantIdentityUpdatePhoneTemplate("tenantIdentityUpdatePhoneTemplate", Status.ACTIVE),
    TenantLoginIdInUseOnCreatePhoneTemplate("tenantLoginIdInUseOnCreatePhoneTemplate", Status.ACTIVE),
    TenantLoginIdInUseOnUpdatePhoneTemplate("tenantLoginIdInUseOnUpdatePhoneTemplate", Status.ACTIVE),
    TenantLoginNewDevicePhoneTemplate("tenantLoginNewDevicePhoneTemplate", Status.ACTIVE),
    TenantLoginSuspiciousPhoneTemplate("tenantLoginSuspiciousPhoneTemplate", Status.ACTIVE),
    TenantPhoneConfigurationMessengers("tenantPhoneConfigurationMessengers", Status.ACTIVE),
    TenantPasswordlessPhoneTemplate("tenantPasswordlessPhoneTemplate", Status.ACTIVE),
    TenantPasswordResetSuccessPhoneTemplate("tenantPasswordResetSuccessPhoneTemplate", Status.ACTIVE),
    TenantPasswordUpdatePhoneTemplate("tenantPasswordUpdatePhoneTemplate", Status.ACTIVE),
    TenantSetPasswordPhoneTemplate("tenantSetPasswordPhoneTemplate", Status.ACTIVE),
    TenantTwoFactorMethodAddPhoneTemplate("tenantTwoFactorMethodAddPhoneTemplate", Status.ACTIVE),
    TenantTwoFactorMethodRemovePhoneTemplate("tenantTwoFactorMethodRemovePhoneTemplate", Status.ACTIVE),
    TenantVerificationCompletePhoneTemplate("tenantVerificationCompletePhoneTemplate", Status.ACTIVE),
    TenantVerificationPhoneTemplate("tenantVerificationPhoneTemplate", Status.ACTIVE),
    TenantClientCredentialsLambdaEnabled("tenantClientCredentialsLambdaEnabled", Status.ACTIVE),
    MessengersTwilio("messengersTwilio", Status.ACTIVE),
    IntegrationsCleanspeakEnabled("integrationsCleanspeakEnabled", Status.ACTIVE),
    IntegrationsKafkaEnabled("integrationsKafkaEnabled", Status.ACTIVE),
    MessengersGeneric("messengersGeneric", Status.ACTIVE),
    MessengersKafka("messengersKafka", Status.ACTIVE),
    MfaChallenge("mfaChallenge", Status.ACTIVE),
    MfaFailedAttempt("mfaFailedAttempt", Status.ACTIVE),
    MfaSuccess("mfaSuccess", Status.ACTIVE),
    /**
     * This is the one DEPRECATED constant besides UnknownStat. The static block indexes every
     * constant regardless of status, so Stat.get("organizationAdminTenantNumber") still returns
     * this constant; callers that want to skip deprecated stats must check the status field
     * themselves.
     */
    OrganizationAdminTenantNumber("organizationAdminTenantNumber", Status.DEPRECATED),
    TenantMultiFactorSmsMessageTemplate("tenantMultiFactorSmsMessageTemplate", Status.ACTIVE),
    TenantNumber("tenantNumber", Status.ACTIVE),
    TenantParentRegistrationTemplate("tenantParentRegistrationTemplate", Status.ACTIVE),
    TenantPasswordResetSuccessTemplate("tenantPasswordResetSuccessTemplate", Status.ACTIVE),
    TenantPasswordUpdateTemplate("tenantPasswordUpdateTemplate", Status.ACTIVE),
    TenantPasswordlessTemplate("tenantPasswordlessTemplate", Status.ACTIVE),
    TenantSetPasswordTemplate("tenantSetPasswordTemplate", Status.ACTIVE),
    TenantSmsMfaEnabled("tenantSmsMfaEnabled", Status.ACTIVE),
    TenantSsoSessionBootstrapEnabled("tenantSsoSessionBootstrapEnabled", Status.ACTIVE),
    TenantTokenExchangePolicyEngine("tenantTokenExchangePolicyEngine", Status.ACTIVE),
    TenantTotpMfaEnabled("tenantTotpMfaEnabled", Status.ACTIVE),
    TenantTwoFactorMethodAddTemplate("tenantTwoFactorMethodAddTemplate", Status.ACTIVE),
    TenantTwoFactorMethodRemoveTemplate("tenantTwoFactorMethodRemoveTemplate", Status.ACTIVE),
    TenantVerificationTemplate("tenantVerificationTemplate", Status.ACTIVE),
    TenantWebauthnEnabled("tenantWebauthnEnabled", Status.ACTIVE),
    TokenExchangeDailySuccess("tokenExchangeDailySuccess", Status.ACTIVE),
    TokenExchangeDailyTotal("tokenExchangeDailyTotal", Status.ACTIVE),
    UniversalApplicationNumber("universalApplicationNumber", Status.ACTIVE),
    /**
     * The plain, Complete and Transactional variants in this run are separate constants with
     * distinct strings, so each resolves on its own; for example,
     * Stat.get("webhookGroupCreateTransactional") returns WebhookGroupCreateTransactional, not
     * WebhookGroupCreate.
     */
    WebhookAuditLogCreate("webhookAuditLogCreate", Status.ACTIVE),
    WebhookEventLogCreate("webhookEventLogCreate", Status.ACTIVE),
    WebhookGroupCreate("webhookGroupCreate", Status.ACTIVE),
    WebhookGroupCreateComplete("webhookGroupCreateComplete", Status.ACTIVE),
    WebhookGroupCreateTransactional("webhookGroupCreateTransactional", Status.ACTIVE),
    WebhookGroupDelete("webhookGroupDelete", Status.ACTIVE),
    WebhookGroupDeleteComplete("webhookGroupDeleteComplete", Status.ACTIVE),
    WebhookGroupDeleteTransactional("webhookGroupDeleteTransactional", Status.ACTIVE),
    WebhookGroupMemberAdd("webhookGroupMemberAdd", Status.ACTIVE),
    WebhookGroupMemberAddComplete("webhookGroupMemberAddComplete", Status.ACTIVE),
    WebhookGroupMemberAddTransactional("webhookGroupMemberAddTransactional", Status.ACTIVE),
    WebhookGroupMemberRemove("webhookGroupMemberRemove", Status.ACTIVE),
    WebhookGroupMemberRemoveComplete("webhookGroupMemberRemoveComplete", Status.ACTIVE),
    WebhookGroupMemberRemoveTransactional("webhookGroupMemberRemoveTransactional", Status.ACTIVE),
    WebhookGroupMemberUpdate("webhookGroupMemberUpdate", Status.ACTIVE),
    WebhookGroupMemberUpdateComplete("webhookGroupMemberUpdateComplete", Status.ACTIVE),
    WebhookGroupMemberUpdateTransactional("webhookGroupMemberUpdateTransactional", Status.ACTIVE),
    WebhookGroupUpdate("webhookGroupUpdate", Status.ACTIVE),
    WebhookGroupUpdateComplete("webhookGroupUpdateComplete", Status.ACTIVE),
    WebhookGroupUpdateTransactional("webhookGroupUpdateTransactional", Status.ACTIVE),
    WebhookJwtPublicKeyUpdate("webhookJwtPublicKeyUpdate", Status.ACTIVE),
    WebhookJwtPublicKeyUpdateTransactional("webhookJwtPublicKeyUpdateTransactional", Status.ACTIVE),
    WebhookJwtRefresh("webhookJwtRefresh", Status.ACTIVE),
    WebhookJwtRefreshTransactional("webhookJwtRefreshTransactional", Status.ACTIVE),
    WebhookJwtRefreshTokenRevoke("webhookJwtRefreshTokenRevoke", Status.ACTIVE),
    WebhookJwtRefreshTokenRevokeTransactional("webhookJwtRefreshTokenRevokeTransactional", Status.ACTIVE),
    WebhookKickstartSuccess("webhookKickstartSuccess", Status.ACTIVE),
    WebhookUserAction("webhookUserAction", Status.ACTIVE),
    WebhookUserBulkCreate("webhookUserBulkCreate", Status.ACTIVE),
    WebhookUserBulkCreateTransactional("webhookUserBulkCreateTransactional", Status.ACTIVE),
    WebhookUserCreate("webhookUserCreate", Status.ACTIVE),
    WebhookUserCreateComplete("webhookUserCreateComplete", Status.ACTIVE),
    WebhookUserCreateTransactional("webhookUserCreateTransactional", Status.ACTIVE),
    WebhookUserDeactivate("webhookUserDeactivate", Status.ACTIVE),
    WebhookUserDeactivateTransactional("webhookUserDeactivateTransactional", Status.ACTIVE),
    WebhookUserDelete("webhookUserDelete", Status.ACTIVE),
    WebhookUserDeleteComplete("webhookUserDeleteComplete", Status.ACTIVE),
    WebhookUserDeleteTransactional("webhookUserDeleteTransactional", Status.ACTIVE),
    WebhookUserEmailUpdate("webhookUserEmailUpdate", Status.ACTIVE),
    WebhookUserEmailVerified("webhookUserEmailVerified", Status.ACTIVE),
    WebhookUserEmailVerifiedTransactional("webhookUserEmailVerifiedTransactional", Status.ACTIVE),
    WebhookUserIdentityProviderLink("webhookUserIdentityProviderLink", Status.ACTIVE),
    WebhookUserIdentityProviderUnlink("webhookUserIdentityProviderUnlink", Status.ACTIVE),
    WebhookUserLoginFailed("webhookUserLoginFailed", Status.ACTIVE),
    WebhookUserLoginFailedTransactional("webhookUserLoginFailedTransactional", Status.ACTIVE),
    WebhookUserLoginNewDevice("webhookUserLoginNewDevice", Status.ACTIVE),
    WebhookUserLoginNewDeviceTransactional("webhookUserLoginNewDeviceTransactional", Status.ACTIVE),
    WebhookUserLoginSuccess("webhookUserLoginSuccess", Status.ACTIVE),
    WebhookUserLoginSuccessTransactional("webhookUserLoginSuccessTransactional", Status.ACTIVE),
    WebhookUserLoginSuspicious("webhookUserLoginSuspicious", Status.ACTIVE),
    WebhookUserLoginSuspiciousTransactional("webhookUserLoginSuspiciousTransactional", Status.ACTIVE),
    WebhookUserLoginIdDuplicateCreate("webhookUserLoginIdDuplicateCreate", Status.ACTIVE),
    WebhookUserLoginIdDuplicateUpdate("webhookUserLoginIdDuplicateUpdate", Status.ACTIVE),
    WebhookUserPasswordBreach("webhookUserPasswordBreach", Status.ACTIVE),
    WebhookUserPasswordBreachTransactional("webhookUserPasswordBreachTransactional", Status.ACTIVE),
    WebhookUserPasswordResetSend("webhookUserPasswordResetSend", Status.ACTIVE),
    WebhookUserPasswordResetStart("webhookUserPasswordResetStart", Status.ACTIVE),
    WebhookUserPasswordResetSuccess("webhookUserPasswordResetSuccess", Status.ACTIVE),
    WebhookUserPasswordUpdate("webhookUserPasswordUpdate", Status.ACTIVE),
    WebhookUserReactivate("webhookUserReactivate", Status.ACTIVE),
    WebhookUserReactivateTransactional("webhookUserReactivateTransactional", Status.ACTIVE),
    WebhookUserRegistrationCreate("webhookUserRegistrationCreate", Status.ACTIVE),
    WebhookUserRegistrationCreateComplete("webhookUserRegistrationCreateComplete", Status.ACTIVE),
    WebhookUserRegistrationCreateTransactional("webhookUserRegistrationCreateTransactional", Status.ACTIVE),
    WebhookUserRegistrationDelete("webhookUserRegistrationDelete", Status.ACTIVE),
    WebhookUserRegistrationDeleteComplete("webhookUserRegistrationDeleteComplete", Status.ACTIVE),
    WebhookUserRegistrationDeleteTransactional("webhookUserRegistrationDeleteTransactional", Status.ACTIVE),
    WebhookUserRegistrationUpdate("webhookUserRegistrationUpdate", Status.ACTIVE),
    WebhookUserRegistrationUpdateComplete("webhookUserRegistrationUpdateComplete", Status.ACTIVE),
    WebhookUserRegistrationUpdateTransactional("webhookUserRegistrationUpdateTransactional", Status.ACTIVE),
    WebhookUserRegistrationVerified("webhookUserRegistrationVerified", Status.ACTIVE),
    WebhookUserRegistrationVerifiedTransactional("webhookUserRegistrationVerifiedTransactional", Status.ACTIVE),
    WebhookUserTwoFactorChallenge("webhookUserTwoFactorChallenge", Status.ACTIVE),
    WebhookUserTwoFactorFailedAttempt("webhookUserTwoFactorFailedAttempt", Status.ACTIVE),
    WebhookUserTwoFactorMethodAdd("webhookUserTwoFactorMethodAdd", Status.ACTIVE),
    WebhookUserTwoFactorMethodRemove("webhookUserTwoFactorMethodRemove", Status.ACTIVE),
    WebhookUserTwoFactorSuccess("webhookUserTwoFactorSuccess", Status.ACTIVE),
    WebhookUserUpdate("webhookUserUpdate", Status.ACTIVE),
    WebhookUserUpdateComplete("webhookUserUpdateComplete", Status.ACTIVE),
    /**
     * The trailing comma continues the constant list; the list only ends at the semicolon after
     * UnknownStat, which Java requires because fields, a constructor and methods follow in the
     * enum body.
     */
    WebhookUserUpdateTransactional("webhookUserUpdateTransactional", Status.ACTIVE),

    /**
     * Stat.get returns UnknownStat for any unmatched string, so it serves as the miss result. Its
     * own string is also in the map, so Stat.get("unknownStat") and Stat.get("noSuchStat") both
     * yield this same constant and cannot be told apart by the caller.
     */
    UnknownStat("unknownStat", Status.DEPRECATED);

    /**
     * Static fields of an enum are initialized only after all constants exist, which is why the
     * index is filled in the static block below; the constructor cannot put itself into this map,
     * because the field is still null while constants are being built.
     */
    private static final Map<String, Stat> StatMap;

    static { // builds the lookup from stat name to stat
      // The build loop runs once on a single thread during class initialization. ConcurrentHashMap
      // rejects null keys and values, so a constant constructed with a null name would throw here
      // and the Stat class would fail to initialize.
      Map<String, Stat> map = new ConcurrentHashMap<>();
      // Stat.values() returns a fresh array of all constants in declaration order, so this loop
      // covers every constant, UnknownStat and the deprecated ones included.
      for (Stat e : Stat.values()) {
        // Put replaces any earlier entry with the same key, so if two constants were ever given
        // the same string, the one declared later would be the one Stat.get returns, and the
        // earlier one would be unreachable by name.
        map.put(e.name, e);
      }

      // Only the read-only view is stored, and the local map goes out of scope when the block
      // ends, so no reference that can write to the map outlives this block. Any put or remove
      // through StatMap throws UnsupportedOperationException.
      StatMap = Collections.unmodifiableMap(map);
    }

    /**
     * This public field is distinct from the inherited Enum.name() method: for TenantNumber, the
     * field holds "tenantNumber", while name() and valueOf use the identifier "TenantNumber".
     * Stat.get keys on this field.
     */
    public final String name;

    /**
     * Stored for callers to read; neither the static block nor Stat.get looks at it, so changing a
     * constant's status does not change what get returns.
     */
    public final Status status;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialization, before the static block, so both final fields are set before the lookup map
     * reads name.
     */
    Stat(String name, Status status) {
      this.name = name;
      this.status = status;
    }

    /**
     * A single map lookup with a default. For example, get("tenantNumber") returns TenantNumber,
     * and get("tenantnumber") returns UnknownStat because matching is case-sensitive. The
     * unmodifiable wrapper passes getOrDefault through to the underlying ConcurrentHashMap, which
     * throws NullPointerException for a null key, so get(null) throws rather than returning
     * UnknownStat.
     */
    public static Stat get(String name) {
      return StatMap.getOrDefault(name, UnknownStat);
    }

    /**
     * A nested enum with two values; it carries no behaviour of its own and only labels each Stat
     * through its status field.
     */
    public enum Status {
      ACTIVE,
      DEPRECATED
    }
  }
}
