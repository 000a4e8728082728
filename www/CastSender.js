var exec = require('cordova/exec');

function action(name) {
    return function (data, success, error) {
        exec(success, error, 'CastSender', name, [JSON.stringify(data)]);
    };
}

module.exports = {
    init: action('init'),
    getCastList: action('getCastList'),
    connect: action('connect'),
    play: action('play'),
    exit: action('exit')
};
