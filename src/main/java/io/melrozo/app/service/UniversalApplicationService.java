package io.melrozo.app.service;

import com.google.inject.Inject;

import io.melrozo.api.domain.UserMapper;
import io.melrozo.api.service.cache.ApplicationCache;
import io.melrozo.domain.Application;
import io.melrozo.domain.User;

import java.util.List;

/**
 * <p>
 * This service is responsible for returning the applications associated with a given user through universal
 * registrations.
 */
public class UniversalApplicationService {
  private final ApplicationCache applicationCache;

  private final UserMapper userMapper;

  /**
   * Constructs the service.
   */
  @Inject
  public UniversalApplicationService(UserMapper userMapper, ApplicationCache applicationCache) {
    this.applicationCache = applicationCache;
    this.userMapper = userMapper;
  }

  /**
   * Retrieves the applications which are associated with a given user via a universal registration.
   *
   * @param user The User in question.
   *
   * @return A List of applications which are associated to the user via a universal UserRegistration, or an empty List
   * if the user is null.
   */
  public List<Application> getApplicationsWithUserRegistration(User user) {
    // A null user gets an immutable empty list and no query is run. Each universal registration
    // maps to its cached application in the order the mapper returns them. Two registrations for
    // one application give two entries. toList() returns an unmodifiable list.
    return user != null ?
        userMapper.retrieveUniversalRegistrationsByUserId(user.id).stream()
                  .map(registration -> applicationCache.get(registration.applicationId)).toList() :
        List.of();
  }
}
