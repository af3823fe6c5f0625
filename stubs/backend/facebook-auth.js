// Stand-in for Parse Server's Facebook auth adapter, as Facebook can't be reached here to check a
// token: it accepts the authData that the app's Facebook sign-in stand-in sends (stubs/java,
// com.parse.facebook.ParseFacebookUtils), which is keyed by the profile's id.
module.exports = {
  validateAuthData: () => Promise.resolve(),
  validateAppId: () => Promise.resolve(),
};
