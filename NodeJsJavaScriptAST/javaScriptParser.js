// Parses or transpiles one JavaScript file for the analysis.
//   node javaScriptParser.js <file> run  writes <file minus .js>_transpiled.js (ES5 that Rhino
//                                        parses) and <file minus .js>_transpiled.map (its source map)
//   node javaScriptParser.js <file>      prints the file's ESTree program as JSON
const fs = require('fs');
const babel = require('@babel/core');
const parser = require('@babel/parser');

const file = process.argv[2];
const code = fs.readFileSync(file, 'utf8');

if (process.argv[3] === 'run') {
  const result = babel.transformSync(code, {
    filename: file,
    babelrc: false,
    configFile: false,
    sourceType: 'unambiguous',
    sourceMaps: true,
    presets: [[require.resolve('@babel/preset-env'), { targets: { ie: '11' } }]],
  });
  const base = file.replace(/\.js$/, '');
  fs.writeFileSync(base + '_transpiled.js', result.code);
  fs.writeFileSync(base + '_transpiled.map', JSON.stringify(result.map));
} else {
  const ast = parser.parse(code, { sourceType: 'unambiguous', plugins: ['estree'] });
  process.stdout.write(JSON.stringify(ast.program));
}
