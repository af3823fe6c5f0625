// Stand-in for a push delivery service (FCM), which can't be reached here: it delivers nothing.
// Each push that Parse Server hands it is appended as one JSON line to pushes.log in the server's
// working folder, so that a push can be checked, and every installation counts as transmitted.
const fs = require('fs');

class PushAdapterStub {
  getValidPushTypes() {
    return ['android'];
  }

  send(body, installations) {
    const line = JSON.stringify({ data: body.data, installations: installations.map(i => ({ installationId: i.installationId, deviceToken: i.deviceToken })) });
    fs.appendFileSync('pushes.log', line + '\n');
    return Promise.resolve(installations.map(device => ({ device, transmitted: true })));
  }
}

module.exports = PushAdapterStub;
