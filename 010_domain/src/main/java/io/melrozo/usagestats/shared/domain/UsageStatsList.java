/*
 * Defines a fixed catalogue of usage statistics as an enum, pairing each constant with the
 * camelCase string it is looked up by and an ACTIVE or DEPRECATED status. Callers holding only a
 * string resolve it through Stat.get, which reads a read-only map built once by the enum's static
 * initializer from values(). A non-null string that matches no entry resolves to UnknownStat
 * rather than null, so a lookup always yields a constant. The version string sits beside the enum
 * as a separate value, and nothing in this code ties it to the constants.
 */
package io.melrozo.usagestats.shared.domain;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class containing all valid Usage Stats.
 */
public class UsageStatsList {
  /**
   * Public, static and final, so it is read as UsageStatsList.version without an instance; apart
   * from it the outer class holds only the nested Stat enum and has no behaviour of its own.
   */
  public static final String version = "0.10.0";

  // When this enumeration is updated, please update the above version.

  public enum Stat {
    /**
     * Each entry passes two arguments to the constructor below. The first is the lookup string,
     * which by the pattern followed here is the constant's identifier with its first letter
     * lowercased, so ApplicationNumber becomes "applicationNumber". The second is a Status. Lookup
     * through get matches that string exactly and case-sensitively, so "ApplicationNumber" with a
     * capital A resolves to UnknownStat. Declaration order sets ordinal() and the iteration order
     * of values(). Reordering entries changes those, but it does not change lookup by string.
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
    AtdCaptcha("atdCaptcha", Status.ACTIVE),
    AtdIpAcls("atdIpAcls", Status.ACTIVE),
    AtdRateLimiting("atdRateLimiting", Status.ACTIVE),
    ScimEnabled("scimEnabled", Status.ACTIVE),
    EntitiesEntityGrants("entitiesEntityGrants", Status.ACTIVE),
    EntitiesPermissions("entitiesPermissions", Status.ACTIVE),
    EntitiesTypeNumber("entitiesTypeNumber", Status.ACTIVE),
    GroupApplicationRoles("groupApplicationRoles", Status.ACTIVE),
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
    InstanceLicenseType("instanceLicenseType", Status.ACTIVE),
    InstanceNodes("instanceNodes", Status.ACTIVE),
    InstanceProxyEnabled("instanceProxyEnabled", Status.ACTIVE),
    InstanceSearchType("instanceSearchType", Status.ACTIVE),
    /**
     * The tenant entries repeat many of the application-level template names under a different
     * prefix, for example "tenantForgotPasswordTemplate" against
     * "applicationForgotPasswordTemplate". They are separate constants with distinct strings, so a
     * lookup of one never returns the other.
     */
    TenantBreachedPasswordDetection("tenantBreachedPasswordDetection", Status.ACTIVE),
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
    /**
     * The messenger and integration entries, and OrganizationAdminTenantNumber, sit inside the run
     * of tenant entries. The list is therefore neither sorted nor strictly grouped by prefix.
     * Position only affects ordinal() and values() order, so a new entry can go anywhere before
     * UnknownStat without changing how get resolves strings.
     */
    MessengersTwilio("messengersTwilio", Status.ACTIVE),
    IntegrationsCleanspeakEnabled("integrationsCleanspeakEnabled", Status.ACTIVE),
    IntegrationsKafkaEnabled("integrationsKafkaEnabled", Status.ACTIVE),
    MessengersGeneric("messengersGeneric", Status.ACTIVE),
    MessengersKafka("messengersKafka", Status.ACTIVE),
    /**
     * This is one of only two DEPRECATED constants here, the other being UnknownStat. It still
     * resolves normally through get, because status is carried purely as data and the map is built
     * from all constants regardless of status.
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
    TenantTotpMfaEnabled("tenantTotpMfaEnabled", Status.ACTIVE),
    TenantTwoFactorMethodAddTemplate("tenantTwoFactorMethodAddTemplate", Status.ACTIVE),
    TenantTwoFactorMethodRemoveTemplate("tenantTwoFactorMethodRemoveTemplate", Status.ACTIVE),
    TenantVerificationTemplate("tenantVerificationTemplate", Status.ACTIVE),
    TenantWebauthnEnabled("tenantWebauthnEnabled", Status.ACTIVE),
    UniversalApplicationNumber("universalApplicationNumber", Status.ACTIVE),
    /**
     * The webhook entries mostly come as a base event plus Complete and/or Transactional variants.
     * Each variant is its own constant with its own string, so callers must pick the exact
     * variant; a lookup of one never matches another.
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
    WebhookUserTwoFactorMethodAdd("webhookUserTwoFactorMethodAdd", Status.ACTIVE),
    WebhookUserTwoFactorMethodRemove("webhookUserTwoFactorMethodRemove", Status.ACTIVE),
    WebhookUserUpdate("webhookUserUpdate", Status.ACTIVE),
    WebhookUserUpdateComplete("webhookUserUpdateComplete", Status.ACTIVE),
    /**
     * A constant added anywhere in this list joins StatMap automatically, because the static
     * initializer iterates values(); there is no separate registration step to keep in step with
     * the list.
     */
    WebhookUserUpdateTransactional("webhookUserUpdateTransactional", Status.ACTIVE),

    // an indicator of an invalid statistic (or a statistic this class does not know about)
    UnknownStat("unknownStat", Status.DEPRECATED);

    /**
     * Keyed by each constant's name field, not by Enum.name(). It is assigned once, in the static
     * block below, and is only read after that. It is still null while the constructors run,
     * because Java constructs enum constants before running later static initializers.
     */
    private static final Map<String, Stat> StatMap;

    static {
      // A ConcurrentHashMap rejects null keys and values. A constant declared with a null name
      // string would therefore make the put below throw NullPointerException during class
      // initialization, and Stat would then fail to load for every caller.
      Map<String, Stat> map = new ConcurrentHashMap<>();
      // values() returns a new array of all constants in declaration order. It can be called here
      // because every constant has already been constructed by the time this block runs.
      for (Stat stat : Stat.values()) {
        // If two constants carried the same name string, the later one in declaration order would
        // replace the earlier one here, and the earlier one would become unreachable through get.
        // UnknownStat is also put in, so get("unknownStat") returns it by a direct hit rather than
        // by falling back.
        map.put(stat.name, stat);
      }
      // Wrapping makes StatMap read-only: put, remove or clear on it throws
      // UnsupportedOperationException. The local map is not referenced anywhere else after this
      // block, so the contents are fixed once class initialization finishes.
      StatMap = Collections.unmodifiableMap(map);
    }

    /**
     * This is the lookup string, and it is distinct from Enum.name(): for TenantNumber, name()
     * returns "TenantNumber" while this field holds "tenantNumber". Being public and final, it is
     * read directly rather than through a getter, and code that serializes or compares stats by
     * string should use this field.
     */
    public final String name;
    /**
     * Fixed at construction. A DEPRECATED status does not hide a constant from get; callers that
     * want to skip deprecated stats have to check this field themselves.
     */
    public final Status status;

    /**
     * Runs once per constant while the enum class initializes, before the static block fills
     * StatMap. It therefore only stores its arguments; any use of StatMap from here would find the
     * field still null.
     */
    Stat(String name, Status status) {
      this.name = name;
      this.status = status;
    }

    /**
     * Retrieve an existing Stat by name.
     *
     * @param name The Stat name to retrieve
     * @return The Stat if found, or the UnknownStat if not.
     */
    public static Stat get(String name) {
      // Resolves the string with a single map lookup, falling back to UnknownStat. For example,
      // get("tenantNumber") returns TenantNumber, while get("tenantnumber") returns UnknownStat
      // because matching is exact. A null argument never reaches the fallback: the read-only
      // wrapper hands the call to the ConcurrentHashMap, which rejects null keys, so the call
      // throws NullPointerException. Callers that need to tell an unrecognized string from a real
      // stat compare the result with UnknownStat.
      return StatMap.getOrDefault(name, UnknownStat);
    }

    /**
     * The current status of this Stat.
     */
    public enum Status {
      /**
       * This Stat is in use.
       */
      ACTIVE,

      /**
       * This Stat is no longer provided or calculated.
       */
      DEPRECATED
    }
  }
}
