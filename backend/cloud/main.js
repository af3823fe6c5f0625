// Cloud functions that the app calls. The master key writes rows that the caller may not write.

// Home.onStart: stores the device token on the caller's installation (by object id, or by the
// installation id the SDK sends when the app doesn't know the object id)
Parse.Cloud.define('setDeviceToken', async (request) => {
  const { installationId, deviceToken } = request.params;
  const query = new Parse.Query(Parse.Installation);
  const installation = installationId
    ? await query.get(installationId, { useMasterKey: true })
    : await query.equalTo('installationId', request.installationId).first({ useMasterKey: true });
  if (!installation) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Installation not found');
  installation.set('deviceToken', deviceToken);
  await installation.save(null, { useMasterKey: true });
  return true;
});

async function setUserList(userId, key, list) {
  const user = await new Parse.Query(Parse.User).get(userId, { useMasterKey: true });
  user.set(key, list);
  await user.save(null, { useMasterKey: true });
  return true;
}

// UserProfile: follow / unfollow sets that user's followedBy list
Parse.Cloud.define('followUnfollowUser', (request) =>
  setUserList(request.params.userId, 'followedBy', request.params.followedBy));

// UserProfile: report sets that user's reportedBy list
Parse.Cloud.define('reportUser', (request) =>
  setUserList(request.params.userId, 'reportedBy', request.params.reportedBy));

// Pushes data as its text to the installations of the user userObjectID
Parse.Cloud.define('pushAndroid', async (request) => {
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('userID', request.params.userObjectID);
  await Parse.Push.send({ where: query, data: { alert: request.params.data } }, { useMasterKey: true });
  return true;
});
